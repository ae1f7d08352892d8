package kr.obnetec.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.common.ValueList;
import kr.obnetec.common.ValueMap;

/**
 * Drives Transformer, which here reads stream input and writes JSON or a map through a .trs
 * mapping, and PacketClassMaker, which generates a class for a layout found either as a resource
 * beside this class or in a folder. Both class-maker tests share one check, so the two ways of
 * finding order.pck must yield the same working class.
 */
class PacketToolsTest {

	@Test
	void transformStreamToJsonWithExpression() throws Exception {
		Transformer t = new Transformer(PacketToolsTest.class, "double.trs");

		// The input is code "AB" padded to 4 and amount 001234; the mapping's expression yields
		// total 2468, twice the amount.
		assertEquals("{\"code\":\"AB\",\"total\":2468}", t.transformStream(new ByteArrayInputStream("AB  001234".getBytes()), "STREAM", "JSON"));
	}

	/** A top-level constant beside a group mapping is set once, at the top. */
	@Test
	void constantBesideGroupMapping() throws Exception {
		Transformer t = new Transformer(PacketToolsTest.class, "lines.trs");
		ValueMap item = new ValueMap();
		item.put("sku", "A1");
		ValueList items = new ValueList();
		items.add(item);

		// kind=K appears once at the top, and the one item's sku becomes code in the single lines
		// entry; count is not carried over.
		assertEquals("{kind=K, lines=[{code=A1}]}", t.transformMap(PacketHandlerTest.map("count", 1, "items", items), null, null).toString());
	}

	@Test
	void classMakerWithClassLocator() throws Exception {
		useGeneratedClass(new PacketClassMaker(PacketToolsTest.class, "order.pck"));
	}

	@Test
	void classMakerWithFolderLocator(@TempDir Path dir) throws Exception {
		// The resource is copied out so that the folder form finds the same layout file.
		try (InputStream in = PacketToolsTest.class.getResourceAsStream("order.pck")) {
			Files.copy(in, dir.resolve("order.pck"));
		}
		useGeneratedClass(new PacketClassMaker(dir.toFile(), "order.pck"));
	}

	/**
	 * Fills a generated object through its typed accessors, then reads the bytes back into another.
	 */
	@SuppressWarnings("unchecked")
	private static void useGeneratedClass(PacketClassMaker maker) throws Exception {
		// The class must be made before it is loaded, and the nested item class is found as
		// order$items through the same class loader.
		maker.make(null);
		Class<?> c = maker.load();
		Class<?> itemClass = Class.forName("order$items", true, c.getClassLoader());

		BasePacketObject o = (BasePacketObject) c.getDeclaredConstructor().newInstance();
		// A handler is set before toStream or fromStream is called.
		o.setPacketHandler(maker.getHandler());
		c.getMethod("setCode", String.class).invoke(o, "AB");
		c.getMethod("setAmount", BigDecimal.class).invoke(o, new BigDecimal(1234));
		// Count is set by hand to 1 to match the single item; the stream writes it as 01.
		c.getMethod("setCount", BigDecimal.class).invoke(o, new BigDecimal(1));
		Object item = itemClass.getDeclaredConstructor().newInstance();
		itemClass.getMethod("setSku", String.class).invoke(item, "X1");
		itemClass.getMethod("setQty", BigDecimal.class).invoke(item, new BigDecimal(3));
		c.getMethod("addItems", itemClass).invoke(o, item);
		assertEquals("AB  00123401X1 003", new String(o.toStream()));

		BasePacketObject back = (BasePacketObject) c.getDeclaredConstructor().newInstance();
		back.setPacketHandler(maker.getHandler());
		// The input holds amount 7 and count 02, then the two rows Y2 015 and Z3 001.
		back.fromStream("CD  00000702Y2 015Z3 001".getBytes());
		List<Object> items = (List<Object>) c.getMethod("getItems").invoke(back);
		assertEquals(2, items.size());
		// The indexed getter at 1 returns the second row, Z3.
		assertEquals("Z3", itemClass.getMethod("getSku").invoke(c.getMethod("getItems", int.class).invoke(back, 1)));
		// compareTo ignores scale, so the check holds however the parsed BigDecimal is scaled.
		assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) c.getMethod("getAmount").invoke(back)));
	}
}
