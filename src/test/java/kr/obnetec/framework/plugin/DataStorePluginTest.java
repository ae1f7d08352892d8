/*
 * Builds ItemStore on a named in-memory H2 database with a pool of at most one connection, then
 * checks, in order, connection reuse, table creation, cached statement lookup, an insert and paged
 * listings. DB_CLOSE_DELAY=-1 keeps the database alive while no connection is open, so the table
 * and rows survive between pool borrowings. The listings rely on the rows the table scripts create
 * plus the inserted row with id 3. destroy runs in finally whatever fails.
 */
package kr.obnetec.framework.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;

import org.junit.jupiter.api.Test;

import kr.obnetec.framework.Framework;
import kr.obnetec.framework.jdbc.DataStorePlugin;
import kr.obnetec.framework.jdbc.ListElementDto;
import kr.obnetec.framework.jdbc.Sql;
import kr.obnetec.framework.jdbc.Table;
import kr.obnetec.log.Logger;
import kr.obnetec.sql.DBHelper;

/**
 * A caller's DataStorePlugin on H2 in memory: pooled connections, a table made from its .sql files,
 * a .sql statement run with named values, and a listing.
 */
public class DataStorePluginTest {

	/** The test's own store; its table scripts and statements sit beside this class. */
	public static class ItemStore extends DataStorePlugin {
		ItemStore() {
			// ITEM_T is the only entry in tableMap, so createTable succeeds for it and returns
			// false for any other name.
			tableMap.put("ITEM_T", new Table(this, "ITEM_T", "items") {
			});
		}

		public void run() {
		}
	}

	public static class ItemDto extends ListElementDto {
		/**
		 * Public fields that the test reads back from each listed element.
		 */
		public Integer id;
		public String name;
	}

	@Test
	void pooledConnectionTableAndSqlFile() throws Exception {
		Logger.init(); // as the runtime does first
		ItemStore store = new ItemStore();
		store.setName("itemStore");
		Properties props = new Properties();
		props.setProperty("driver", "org.h2.Driver");
		props.setProperty("url", "jdbc:h2:mem:itemStore;DB_CLOSE_DELAY=-1");
		props.setProperty("user", "sa");
		// With a single pooled connection, closing it and asking again must hand back the very
		// same object.
		props.setProperty("maxSize", "1");
		store.setProperties(props);
		store.init(null);
		try {
			Connection first = store.getConnection();
			// The first element drops from 1 to 0 once every borrowed connection has been closed,
			// as the check at the end shows.
			assertArrayEquals(new int[] { 1, 1, 1 }, store.getConnectionCount());
			first.close();
			Connection again = store.getConnection();
			assertSame(first, again);
			again.close();

			assertTrue(store.createTable("ITEM_T"));
			assertFalse(store.createTable("NONE"));

			// A second lookup by the same name and class returns the cached instance.
			Sql sql = store.getSql("insertItem", getClass());
			assertSame(sql, store.getSql("insertItem", getClass()));
			try (Connection c = store.getConnection(); PreparedStatement ps = c.prepareStatement(sql.getParsedSql())) {
				DBHelper.setValues(ps, sql.getParameters(), Map.of("id", 3, "name", "c"));
				assertEquals(1, store.executeUpdate(ps, sql));
			}

			// Page size 2 ordered by id gives rows 1 and 2; passing "2" as the fifth argument
			// starts after id 2, so the next page begins with the inserted "c".
			ListElementDto[] page = store.listElement("ITEM_T", "id", 2, null, null, null, false, "=", null, new ItemDto());
			assertEquals(Arrays.asList(1, 2), Arrays.asList(((ItemDto) page[0]).id, ((ItemDto) page[1]).id));
			page = store.listElement("ITEM_T", "id", 2, null, "2", null, false, "=", null, new ItemDto());
			assertEquals("c", ((ItemDto) page[0]).name);
			// Size 0 with a name filter returns just the one matching row.
			assertEquals(1, store.listElement("ITEM_T", "id", 0, null, null, null, false, "=", Map.of("name", "b"), new ItemDto()).length);
			// The true flag reverses the order, so the first page holds ids 3 and 2.
			page = store.listElement("ITEM_T", "id", 2, null, null, null, true, "=", null, new ItemDto());
			assertEquals(Arrays.asList(3, 2), Arrays.asList(((ItemDto) page[0]).id, ((ItemDto) page[1]).id));
			assertArrayEquals(new int[] { 0, 1, 1 }, store.getConnectionCount());

			// The Password attribute must be exposed as write-only in the store's MBean.
			MBeanAttributeInfo password = Arrays.stream(Framework.makeMBean(store, "itemStore", "store").getMBeanInfo().getAttributes())
					.filter(a -> a.getName().equals("Password")).findFirst().get();
			assertTrue(password.isWritable() && !password.isReadable(), "the password is set but never read back");
		} finally {
			store.destroy();
		}
	}
}
