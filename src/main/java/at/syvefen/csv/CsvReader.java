package at.syvefen.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * reads csv lines and converts them to objects using constructors, that need the csv columns as parameters.
 *
 */
public class CsvReader implements Iterable<Row> {

    /**
     * semicolon <code>";"</code>
     */
    public static final String DEFAULT_SEPERATOR = ";";

    /**
     * specifies that the reader expects a csv header, default: semicolon seperation
     * 
     * @see #DEFAULT_SEPERATOR
     */
    public static final boolean HEADER = true;

    /**
     * specifies that the reader shall not expect a csv header, default: semicolon seperation
     * 
     * @see #DEFAULT_SEPERATOR
     */
    public static final boolean NO_HEADER = false;

    private final BufferedReader mReader;
    private final String mSeperator;
    private final Map<String, Integer> mHeaderToIndex;
    private String[] mHeaders;
    private final List<Row> mRows;

    /**
     * create a new csv reader with {@link #DEFAULT_SEPERATOR}.
     * 
     * <pre>
     * {@code
     * // example
     * CsvReader reader = new CsvReader("table.csv", CsvReader.HEADER);
     * }
     * </pre>
     * 
     * @param fileName
     *            filename
     * @param hasHeader
     *            {@value #HEADER} or {@value #NO_HEADER}
     * @throws FileNotFoundException
     */
    public CsvReader(String fileName, boolean hasHeader) throws FileNotFoundException {
        this(fileName, DEFAULT_SEPERATOR, hasHeader);
    }

    /**
     * create a new csv reader
     * 
     * <pre>
     * {@code
     * // example
     * CsvReader reader = new CsvReader("table.csv", "#", CsvReader.HEADER);
     * }
     * </pre>
     * 
     * @param fileName
     *            filename
     * @param seperator
     *            seperator
     * @param hasHeader
     *            {@value #HEADER} or {@value #NO_HEADER}
     * @throws FileNotFoundException
     */
    public CsvReader(String fileName, String seperator, boolean hasHeader) throws FileNotFoundException {
        // Bytes are decoded with the platform default charset; pass a Reader to choose another.
        this(new InputStreamReader(new FileInputStream(fileName)), seperator, hasHeader);
        closeFile();
    }

    /**
     * create a new csv reader with {@link #DEFAULT_SEPERATOR}.
     * 
     * <pre>
     * {@code
     * // example
     * CsvReader reader = new CsvReader(new File("table.csv"), CsvReader.HEADER);
     * }
     * </pre>
     * 
     * @param file
     *            file handle
     * @param hasHeader
     *            {@value #HEADER} or {@value #NO_HEADER}
     * @throws FileNotFoundException
     */
    public CsvReader(File file, boolean hasHeader) throws FileNotFoundException {
        this(file, DEFAULT_SEPERATOR, hasHeader);
    }

    /**
     * create a new csv reader
     * 
     * <pre>
     * {@code
     * // example
     * CsvReader reader = new CsvReader(new File("table.csv"), "#", CsvReader.HEADER);
     * }
     * </pre>
     * 
     * @param file
     *            file handle
     * @param seperator
     *            seperator
     * @param hasHeader
     *            {@value #HEADER} or {@value #NO_HEADER}
     * @throws FileNotFoundException
     */
    public CsvReader(File file, String seperator, boolean hasHeader) throws FileNotFoundException {
        // As above, bytes are decoded with the platform default charset.
        this(new InputStreamReader(new FileInputStream(file)), seperator, hasHeader);
        closeFile();
    }

    /**
     * All rows are read, so the file that a constructor above opened is closed again.
     */
    private void closeFile() {
        try {
            mReader.close();
        } catch (IOException e) {
            throw new CsvIoException(e);
        }
    }

    /**
     * create a new csv reader from a reader with {@link #DEFAULT_SEPERATOR}.
     * 
     * <pre>
     * {@code
     * // example
     * CsvReader reader = new CsvReader(in, CsvReader.HEADER);
     * }
     * </pre>
     * 
     * @param in
     *            input reader
     * @param hasHeader
     *            {@value #HEADER} or {@value #NO_HEADER}
     */
    public CsvReader(Reader in, boolean hasHeader) {
        this(in, DEFAULT_SEPERATOR, hasHeader);
    }

    /**
     * create a new csv reader from a reader and read all rows into memory
     * 
     * <pre>
     * {@code
     * // example
     * CsvReader reader = new CsvReader(in, "#", CsvReader.HEADER);
     * }
     * </pre>
     * 
     * @param in
     *            input reader
     * @param seperator
     *            seperator
     * @param hasHeader
     *            {@value #HEADER} or {@value #NO_HEADER}
     */
    public CsvReader(Reader in, String seperator, boolean hasHeader) {
        mSeperator = seperator;
        mHeaderToIndex = new HashMap<String, Integer>();
        mReader = new BufferedReader(in);
        mHeaders = null;
        // The header must be consumed before the row loop, or it would be read as the first data
        // row. Empty input leaves mHeaders null and the map empty.
        if (hasHeader)
            try {
                String header = mReader.readLine();
                if (header != null)
                    createHeaderMap(header);
            } catch (IOException e) {
                throw new CsvIoException(e);
            }

        // All rows are read eagerly here, so the input is exhausted when the constructor returns
        // and iteration never touches the reader again.
        mRows = new ArrayList<Row>();
        for (Row r = nextRow(); r != null; r = nextRow())
            mRows.add(r);
    }

    private void createHeaderMap(String headerLine) {
        // The separator is a regular expression for String.split, so characters such as "|" or "."
        // must be escaped by the caller.
        mHeaders = headerLine.split(mSeperator);
        // On duplicate column names the later index overwrites the earlier one.
        for (int i = 0; i < mHeaders.length; i++)
            mHeaderToIndex.put(mHeaders[i], i);
    }

    /**
     * iterates over the rows read when the reader was created
     */
    @Override
    public Iterator<Row> iterator() {
        // This is the live list's iterator; its remove() drops the row for every later iteration
        // and read call.
        return mRows.iterator();
    }

    /**
     * adds all elements to the collection.
     * 
     * @param collection
     *            result object
     * @param beanClass
     *            to be read from each csv row
     * @param csvIndexToCtorParameter
     *            indices to be passed to the constructor in that order
     */
    public <X> void read(Collection<X> collection, Class<X> beanClass, int... csvIndexToCtorParameter) {
        // Rows are added in file order; if one fails, the ones before it stay in the collection.
        for (Row r : this)
            collection.add(r.fill(beanClass, csvIndexToCtorParameter));
    }

    /**
     * adds all elements from csv to the collection. (see
     * {@link Row#fill(Class, String...)} )
     * 
     * @param collection
     *            result object
     * @param beanClass
     *            to be read from each csv row
     * @param csvColumnNameToCtorParameter
     *            column names to be passed to the constructor in that order
     */
    public <X> void read(Collection<X> collection, Class<X> beanClass, String... csvColumnNameToCtorParameter) {
        for (Row r : this)
            collection.add(r.fill(beanClass, csvColumnNameToCtorParameter));
    }

    /**
     * creates a list of X for all rows. (see {@link Row#fill(Class, int...)}
     * 
     * @param beanClass
     *            to create from each csv rows
     * @param csvIndexToCtorParameter
     *            indices to be passed to the constructor in that order
     * @return list of all read lines as <code>beanClass</code> instance
     */
    public <X> ArrayList<X> read(Class<X> beanClass, int... csvIndexToCtorParameter) {
        ArrayList<X> l = new ArrayList<X>();
        read(l, beanClass, csvIndexToCtorParameter);
        return l;
    }

    /**
     * creates a list of X for all rows. (see {@link Row#fill(Class, String...)}
     * 
     * @param beanClass
     *            to create from each csv rows
     * @param csvColumnNameToCtorParameter
     *            column names to be passed to the constructor in that order
     * @return list of all read lines as <code>beanClass</code> instance
     */
    public <X> ArrayList<X> read(Class<X> beanClass, String... csvColumnNameToCtorParameter) {
        ArrayList<X> l = new ArrayList<X>();
        read(l, beanClass, csvColumnNameToCtorParameter);
        return l;
    }

    /**
     * Null when constructed with NO_HEADER or from empty input. The internal array is returned,
     * not a copy.
     */
    public String[] getHeaders() {
        return mHeaders;
    }

    /**
     * Returns null at end of input. The constructor already reads to the end, so later calls find
     * the input exhausted; when the reader opened the file itself, it is closed and they throw
     * CsvIoException.
     */
    public Row nextRow() {
        try {
            String line = mReader.readLine();
            if (line == null)
                return null;
            // Every row shares the same header map instance.
            return new Row(line, mSeperator, mHeaderToIndex);
        } catch (IOException e) {
            throw new CsvIoException(e);
        }
    }

}
