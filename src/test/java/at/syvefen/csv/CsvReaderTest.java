/*
 * Checks CsvReader on ';' text in the layout the programs write. With HEADER, the first line names
 * the columns, including the empty leading one, and rows can be read by name or by index, with
 * decimal commas parsed. read maps named columns into Entry objects. Without a header, rows are
 * read by index only. A reader opened on a file closes that file once its rows are used up.
 */
package at.syvefen.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Reading the programs' ';' files: header names, leading empty column, decimal commas, trailing separators. */
public class CsvReaderTest {

	/**
	 * The target type for read, filled from the multiplier and job columns.
	 */
	public static class Entry {
		final String name;
		final int job;

		public Entry(String name, int job) {
			this.name = name;
			this.job = job;
		}
	}

	@Test
	public void headerColumnsAndValues() {
		CsvReader reader = new CsvReader(new StringReader(";multiplier;job;cost;runtime [ms];\n;a.csv;0;6,5000;12\n;b.csv;3;0,2500;7\n"),
				CsvReader.HEADER);
		assertArrayEquals(new String[] { "", "multiplier", "job", "cost", "runtime [ms]" }, reader.getHeaders());
		List<Row> rows = new ArrayList<Row>();
		for (Row r : reader)
			rows.add(r);
		assertEquals(2, rows.size());
		assertEquals("a.csv", rows.get(0).get("multiplier"));
		assertEquals(3, rows.get(1).getInteger("job"));
		// The text "0,2500" parses as 0.25 because the comma is the decimal mark.
		assertEquals(0.25, rows.get(1).getDouble("cost"), 0);
		assertEquals("7", rows.get(1).get(4));
		// the trailing separator adds no column
		assertEquals(5, rows.get(0).getSize());

		// This runs after the loop, and both rows still come back, with the columns taken in the
		// order named.
		List<Entry> entries = reader.read(Entry.class, "multiplier", "job");
		assertEquals("b.csv", entries.get(1).name);
		assertEquals(3, entries.get(1).job);
	}

	@Test
	public void withoutHeaderRowsAreReadByIndex() {
		CsvReader reader = new CsvReader(new StringReader("0.5;1;timeslot\n"), "#", CsvReader.NO_HEADER);
		assertNull(reader.getHeaders());
		Row row = reader.iterator().next();
		assertEquals(1, row.getSize());
		// With "#" given and no header, the line contains no such separator and comes back whole
		// as field 0.
		assertEquals("0.5;1;timeslot", row.get(0));
	}

	@Test
	public void aReaderOfAFileClosesItOnceItIsRead() throws Exception {
		// Created in target, which must exist.
		File file = File.createTempFile("rows", ".csv", new File("target"));
		Files.write(file.toPath(), "a;b\n1;2\n".getBytes("UTF-8"));
		CsvReader reader = new CsvReader(file, CsvReader.HEADER);
		assertEquals(2, reader.iterator().next().getInteger("b"));
		// The single data row has been read, so the file is closed and a further nextRow must
		// throw CsvIoException.
		try {
			reader.nextRow();
			fail("the file is still open");
		} catch (CsvIoException closed) {
		}
	}
}
