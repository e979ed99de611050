/*
 * Adds nothing to JSONSerializable: no fields, no methods.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;

public class Replaced extends JSONSerializable {
}
