/*
 * Loads packet layouts by name as resources beside this class and checks that PacketHandler turns
 * the same nested map into a fixed-width byte stream, JSON, XML and form data, and parses each
 * back into an equal map. Maps keep insertion order, so comparing toString output checks both the
 * values and the field order. Further tests cover defaults, includes, bitmaps, forced group rows,
 * Base64 binaries, unknown elements, keyed maps and date checks.
 */
package kr.obnetec.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kr.obnetec.data.Bitmap;

/**
 * Layouts under src/test/resources/kr/obnetec/packet, found through this class.
 */
class PacketHandlerTest {

	/**
	 * Takes alternating keys and values; every key must be a String, and an odd number of
	 * arguments fails on the missing last value.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Builds a new order on each call, so a round trip is compared against untouched input.
	 */
	static Map<String, Object> order() {
		List<Object> items = new ArrayList<Object>();
		items.add(map("sku", "X1", "qty", 3));
		items.add(map("sku", "Y2", "qty", 15));
		return map("code", "AB", "amount", 1234, "count", 2, "items", items);
	}

	@Test
	void streamRoundTrip() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "order.pck");
		byte[] bytes = h.formatStream(order());

		// Each field has a fixed width: code "AB" padded with spaces to 4, amount 1234 zero-filled
		// to 6, count 02 for the number of item rows, then each row's sku in 3 and qty in 3, as
		// "X1 003".
		assertEquals("AB  00123402X1 003Y2 015", new String(bytes, "US-ASCII"));
		assertEquals(order().toString(), h.parseStream(bytes, null).toString());
		assertEquals("Sample order", h.getDescription());
	}

	@Test
	void jsonXmlAndFormRoundTrip() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "order.pck");
		String json = h.formatJson(order());
		String xml = h.formatXml(order());

		assertEquals("{\"order\":{\"code\":\"AB\",\"amount\":1234,\"count\":2,\"items\":[{\"sku\":\"X1\",\"qty\":3},{\"sku\":\"Y2\",\"qty\":15}]}}", json);
		assertEquals(order().toString(), h.parseJson(json).toString());
		// Code and sku come out as attributes and the rest as child elements, one items element
		// per row; the text after "?>" skips the XML declaration.
		assertEquals("<order code=\"AB\"><amount>1234</amount><count>2</count><items sku=\"X1\"><qty>3</qty></items><items sku=\"Y2\"><qty>15</qty></items></order>",
				xml.substring(xml.indexOf("?>") + 2));
		assertEquals(order().toString(), h.parseXml(xml).toString());
		assertEquals(order().toString(), h.parseForm(h.formatFormData(order())).toString());
	}

	/**
	 * Defaults stand before the fields and reach the include; a missing bitmap still fills its full
	 * width.
	 */
	@Test
	void includeDefaultsAndBitmaps() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "msg.pck");
		// With only body and tail given, ver takes its default 07, kind is REQ, body is padded to
		// 4, and the flags and opt fields come out as zeros.
		assertEquals("07REQHI  00000000ZZ", new String(h.formatStream(map("body", "HI", "tail", "ZZ"))));

		// Bits count from the high end of each byte, so bit 0 gives 80 and bit 9 gives 40 in the
		// next byte, written as 8040.
		Bitmap flags = new Bitmap(4);
		flags.put(0, true);
		flags.put(9, true);
		Map<String, Object> value = map("ver", "11", "body", "HI", "flags", flags, "opt", "8001", "tail", "ZZ");
		byte[] bytes = h.formatStream(value);
		assertEquals("11REQHI  80408001ZZ", new String(bytes));

		Map<?, ?> parsed = (Map<?, ?>) h.parseStream(bytes, null);
		assertEquals(true, ((Bitmap) parsed.get("flags")).get(9));
		// Bit 8 was never set, so it reads back false beside bit 9.
		assertEquals(false, ((Bitmap) parsed.get("flags")).get(8));

		String form = h.formatFormData(value);
		// Form data lists the fields in layout order, including the kind field that only the
		// layout supplies, with the bitmap as hex text.
		assertEquals("ver=11&kind=REQ&body=HI&flags=8040&opt=8001&tail=ZZ", form);
		assertEquals(parsed.toString(), h.parseForm(form).toString());
	}

	/**
	 * firstElementRequired forces the first group row when the parent holds a nonzero number.
	 */
	@Test
	void numberCountsAsContent() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "first.pck");

		// Only because n is 5 does an items row appear at all; the forced row has an empty sku.
		assertEquals("{\"r\":{\"n\":5,\"items\":{\"sku\":\"\"}}}", h.formatJson(map("n", 5)));
	}

	/** Without an encoding attribute a varbinary field is written as Base64. */
	@Test
	void varbinaryDefaultsToBase64InJson() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "vb.pck");

		// The three bytes 1, 2, 3 encode to AQID in Base64.
		assertEquals("{\"r\":{\"data\":\"AQID\"}}", h.formatJson(map("data", new byte[] { 1, 2, 3 })));
	}

	/** An element the layout doesn't know is skipped; the fields around it still format. */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void unknownElementIsSkipped() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "unknown.pck");

		// a is padded to 2 and n zero-filled to 2, and the unknown element adds nothing to the
		// output.
		assertEquals("X 05", new String(h.formatStream(map("a", "X", "n", 5))));
	}

	/** A map element keeps each item under its key, also on a map writer. */
	@Test
	void mapElementIsKeyedInJson() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "keyed.pck");
		String json = h.formatJson(map("prices", map("apple", map("amt", 100, "cur", "KRW"), "pear", map("amt", 7, "cur", "USD"))));

		// Each key of the prices map becomes a JSON member that holds its item, rather than an
		// array entry.
		assertEquals("{\"p\":{\"prices\":{\"apple\":{\"amt\":100,\"cur\":\"KRW\"},\"pear\":{\"amt\":7,\"cur\":\"USD\"}}}}", json);
		assertEquals("{prices={apple={amt=100, cur=KRW}, pear={amt=7, cur=USD}}}", h.parseJson(json).toString());
	}

	/** A masked date reads as nothing; an unmasked bad date is refused as an invalid date. */
	@Test
	void maskedAndInvalidDates() throws Exception {
		PacketHandler h = new PacketHandler(PacketHandlerTest.class, "keyed.pck");
		Map<?, ?> parsed = (Map<?, ?>) h.parseJson("{\"p\":{\"day\":\"2024****\",\"due\":\"20240301\"}}");

		// A date with masked digits parses to null, while a full date parses to a value.
		assertNull(parsed.get("day"));
		assertNotNull(parsed.get("due"));
		ParseException e = assertThrows(ParseException.class, () -> h.parseJson("{\"p\":{\"due\":\"2024xx01\"}}"));
		// Only the first 22 characters, "Invalid date: " and the value, are compared; the rest of
		// the message is left unchecked.
		assertEquals("Invalid date: 2024xx01", e.getMessage().substring(0, 22));
	}
}
