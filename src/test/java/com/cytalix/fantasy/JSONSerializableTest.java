/*
 * Deserializes JSON literals into the app's TeamStatus and Status models and checks how
 * JSONSerializable converts each value by the kind declared for its field: strings, booleans,
 * numbers, nested objects, object arrays and string maps. The literals rely on org.json's lenient
 * syntax, with unquoted keys and single quotes.
 */
package com.cytalix.fantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.components.api.team.TeamStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSONSerializable's typing rules, through the app's own models as the API answers fill them. */
@RunWith(RobolectricTestRunner.class)
public class JSONSerializableTest {

	@Test
	public void fieldsAreTypedByTheirAnnotation() throws Exception {
		TeamStatus status = JSONSerializable.deserialize(new JSONObject("{teamName: 'null', deadline: 'Sat 13 Sep',"
				+ " unlimitedTransfersEnabled: 'true', noTeam: 1, gameClosed: 'yes', isVip: 'gold', balance: '12.5',"
				+ " edgePrices: {transfer: 10, 'unlimited-transfers': 50}, privateLeagues: [{id: 1, name: 'Office League'}, {id: 2, name: 'Friends Cup'}]}"),
				TeamStatus.class);
		assertEquals("", status.getTeamName());                 // STRING "null" reads as ""
		assertEquals("Sat 13 Sep", status.getDeadline());
		assertTrue(status.isUnlimitedTransfersEnabled());       // BOOLEAN: "true" and "1" only
		assertTrue(status.isNoTeam());
		// "yes" is neither "true" nor "1", so the BOOLEAN reads false.
		assertFalse(status.isGameClosed());
		assertFalse(status.isVip());                            // an unreadable INT is 0
		// The numeric string "12.5" is parsed into the double.
		assertEquals(12.5, status.getBalance(), 0);
		assertEquals(10, status.getEdgePrices().getTransferPrice(), 0);        // a nested object
		assertEquals(50, status.getEdgePrices().getUnlimitedTransfers());
		assertEquals(2, status.getPrivateLeagues().size());                     // an array of objects
		assertEquals("Friends Cup", status.getPrivateLeagues().get(1).getName());
		assertTrue(status.getGlobalLeagues().isEmpty());        // absent keys keep the initializer
		// A key that is absent from the JSON leaves a field with no initializer null.
		assertNull(status.getFacebookLink());
	}

	@Test
	public void hashMapValuesAreStringsAndAnArrayGivesNoMap() throws Exception {
		Status status = JSONSerializable.deserialize(new JSONObject(
				"{status: 'error', errors: {phone: 'The phone is wrong', name: 'null', code: 3}}"), Status.class);
		assertEquals("error", status.getStatus());
		assertEquals("The phone is wrong", status.getErrors().get("phone"));
		// In a map, the text "null" also becomes "".
		assertEquals("", status.getErrors().get("name"));
		// Non-string values are stored as their text, so 3 reads as "3".
		assertEquals("3", status.getErrors().get("code"));
		// An array where an object is expected leaves the map null rather than empty.
		assertNull(JSONSerializable.deserialize(new JSONObject("{status: 'error', errors: []}"), Status.class).getErrors());
	}
}
