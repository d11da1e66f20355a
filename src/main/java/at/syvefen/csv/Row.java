package at.syvefen.csv;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * provides access to a single csv line for converting data to objects
 * through constructors.
 * 
 */
public class Row {

    private final String[] mData;
    private final Map<String, Integer> mColumnToIndex;

    public Row(String line, String seperator, Map<String, Integer> columnToIndex) {
        // split drops trailing empty strings, so "a;b;;" yields two fields and getSize is 2.
        // Indexing past that throws ArrayIndexOutOfBoundsException.
        mData = line.split(seperator);
        mColumnToIndex = columnToIndex;
    }

    public String get(int idx) {
        return mData[idx];
    }

    public int getSize() {
        return mData.length;
    }

    public String get(String column) {
        // An unknown column, or any name without a header, gives a null index and a
        // NullPointerException on unboxing.
        return get(mColumnToIndex.get(column));
    }

    public float getFloat(int idx) {
        // A decimal comma is accepted: "3,5" parses as 3.5. With "," as separator no comma ever
        // reaches this point.
        return Float.parseFloat(mData[idx].replace(',', '.'));
    }

    public float getFloat(String column) {
        return getFloat(mColumnToIndex.get(column));
    }

    public int getInteger(int idx) {
        return Integer.parseInt(mData[idx]);
    }

    public int getInteger(String column) {
        return getInteger(mColumnToIndex.get(column));
    }

    public boolean getBoolean(int idx) {
        // Only "true", ignoring case, gives true; any other text, including "1", gives false.
        return Boolean.parseBoolean(mData[idx]);
    }

    public boolean getBoolean(String column) {
        return getBoolean(mColumnToIndex.get(column));
    }

    public double getDouble(int idx) {
        return Double.parseDouble(mData[idx].replace(',', '.'));
    }

    public double getDouble(String column) {
        return getDouble(mColumnToIndex.get(column));
    }

    public Date getDate(int idx, String pattern) throws ParseException {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It is lenient by
        // default, so out-of-range fields roll over instead of failing.
        return new SimpleDateFormat(pattern).parse(mData[idx]);
    }

    public Date getDate(String column, String pattern) throws ParseException {
        return getDate(mColumnToIndex.get(column), pattern);
    }

    /**
     * instantiate a data object by using a constructor that contains all relevant members. pick the
     * first constructor with matching parameter count. convert all csv columns to the relevant
     * parameter types.
     * 
     * <pre>
     * // example
     * public class Car {
     *     private String mName;
     *     private String mManufacturer;
     *     public Car(String name, String manufacturer) {
     *         mName = name;
     *         mManufacturer = manufacturer;
     *     }
     * }
     * 
     * // fill example
     * public Car nextCar(Row row) {
     *     return row.fill(Car.class, &quot;name&quot;, &quot;manufacturer&quot;);
     * }
     * </pre>
     * 
     * @param c
     *            class to instantiate
     * @param csvColumnNameToCtorParameter
     *            column names of the respecting required parameters for the constructor used
     * @return a new instance of {@code X} created from the values of the supplied columns
     */
    public <X> X fill(Class<X> c, String... csvColumnNameToCtorParameter) {
        int[] idxMapping = new int[csvColumnNameToCtorParameter.length];
        for (int i = 0; i < csvColumnNameToCtorParameter.length; i++)
            idxMapping[i] = mColumnToIndex.get(csvColumnNameToCtorParameter[i]);
        return fill(c, idxMapping);
    }

    /**
     * instantiate a data object by using a constructor that contains all relevant members. pick the
     * first constructor with matching parameter count. convert all csv columns to the relevant
     * parameter types.
     * 
     * <pre>
     * // example
     * public class Car {
     *     private String mName;
     *     private String mManufacturer;
     *     public Car(String name, String manufacturer) {
     *         mName = name;
     *         mManufacturer = manufacturer;
     *     }
     * }
     * 
     * public Car nextCar(Row row) {
     *     return row.fill(Car.class, 3, 7); // 3=name, 7=manufacturer
     * }
     * </pre>
     * 
     * @param c
     *            class to instantiate
     * @param csvIndexToCtorParameter
     *            column indices used for the constructor in that order
     * @return a new instance of {@code X} created from the values of the specified columns
     */
    public <X> X fill(Class<X> c, int... csvIndexToCtorParameter) {
        // Only the parameter count is matched, not the types. Each value is converted to whatever
        // the chosen constructor declares.
        Constructor<?> ctor = findCtor(c, csvIndexToCtorParameter.length);
        if (ctor == null)
            throw new CsvIoException(c.getName() + " has no public constructor with " + csvIndexToCtorParameter.length + " parameters");
        Class<?>[] types = ctor.getParameterTypes();
        Object[] initargs = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            initargs[i] = parse(types[i], csvIndexToCtorParameter[i]);

        try {
            @SuppressWarnings("unchecked")
            X instance = (X) ctor.newInstance(initargs);
            return instance;
        } catch (IllegalArgumentException e) {
            throw new CsvIoException(e);
        } catch (InstantiationException e) {
            throw new CsvIoException(e);
        } catch (IllegalAccessException e) {
            throw new CsvIoException(e);
        } catch (InvocationTargetException e) {
            // The cause is the exception thrown by the constructor itself.
            throw new CsvIoException(e);
        }
    }

    private Object parse(Class<?> c, int idx) {
        // Primitive and boxed forms are both accepted. boolean and Date are not, despite the
        // getters, and end in UnsupportedOperationException.
        if (c.equals(Integer.TYPE) || c.equals(Integer.class))
            return getInteger(idx);
        if (c.equals(Float.TYPE) || c.equals(Float.class))
            return getFloat(idx);
        if (c.equals(Double.TYPE) || c.equals(Double.class))
            return getDouble(idx);
        if (c.equals(String.class))
            return get(idx);
        throw new UnsupportedOperationException("type '" + c + "' not yet implemented");
    }

    private Constructor<?> findCtor(Class<?> c, int arguments) {
        // getConstructors lists only public constructors, in no particular order, so with two of
        // the same arity either may be picked.
        for (Constructor<?> ctor : c.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            if (types.length == arguments)
                return ctor;
        }
        return null;
    }
}
