/*
 * Checks HashcodeCalc, whose calculate sums a whole AndroidDatabaseItem and whose
 * calculatePhotoField sums only its photo field, 501. item builds a contact with a nested last
 * name, one phone and an optional photo, so each assertion can vary exactly one of them.
 */
package com.torsavio.syncml.sdk.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.Vector;

import org.junit.Test;

/**
 * The checksums the snapshot keeps to tell changed contacts and photos.
 */
public class HashcodeCalcTest {

	/**
	 * A null photo leaves field 501 out entirely instead of adding an empty one.
	 */
	private static AndroidDatabaseItem item(String lastName, String phone, byte[] photo) {
		Vector<DatabaseField> name = new Vector<DatabaseField>();
		name.add(new DatabaseFieldImpl(2, lastName));
		Vector<DatabaseField> fields = new Vector<DatabaseField>();
		fields.add(new DatabaseFieldImpl(1, name));
		fields.add(new DatabaseFieldImpl(29, phone));
		if (photo != null)
			fields.add(new DatabaseFieldImpl(501, photo));
		AndroidDatabaseItem item = new AndroidDatabaseItem();
		item.setFields(fields);
		return item;
	}

	@Test
	public void equalItemsSumEquallyAndOneChangedFieldDiffers() throws Exception {
		HashcodeCalc calc = new HashcodeCalc();
		// A one-letter change inside the nested name part and a one-digit change in the phone must
		// each change the sum.
		int sum = calc.calculate(item("Lee", "123", new byte[] { 1, 2 }));
		assertEquals(sum, calc.calculate(item("Lee", "123", new byte[] { 1, 2 })));
		assertNotEquals(sum, calc.calculate(item("Lea", "123", new byte[] { 1, 2 })));
		assertNotEquals(sum, calc.calculate(item("Lee", "124", new byte[] { 1, 2 })));
	}

	@Test
	public void thePhotoSumCoversThePhotoOnly() throws Exception {
		HashcodeCalc calc = new HashcodeCalc();
		int photo = calc.calculatePhotoField(item("Lee", "123", new byte[] { 1, 2 }));
		assertNotEquals(0, photo);
		// Name and phone differ here, yet the photo sum stays the same, while a single changed
		// byte in the photo moves it.
		assertEquals(photo, calc.calculatePhotoField(item("Kim", "999", new byte[] { 1, 2 })));
		assertNotEquals(photo, calc.calculatePhotoField(item("Lee", "123", new byte[] { 1, 3 })));
		// With no photo field the photo sum is 0, which is why a real photo's sum is checked to be
		// nonzero.
		assertEquals(0, calc.calculatePhotoField(item("Lee", "123", null)));
	}
}
