import common.util.storable.Storable;
import common.util.storable.StorableInputStream;
import common.util.storable.StorableOutputStream;
import common.util.storable.StorableTypes;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes a Hashtable and an array of a registered Storable class to the file named by its one
 * argument, then reads both back from that file and prints them.
 */
public class StorableExample {

    // A user type: a public no-argument constructor, and fields written and read in one order.
    public static class Point implements Storable {

        /**
         * The no-argument constructor stays public even though main only calls the two-argument
         * one.
         */
        public Point() {
        }

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * A stream records this number with each Point, and a stream whose number differs fails to
         * read, so changing it makes older files unreadable.
         */
        public int getTypeVersion() {
            return 1;
        }

        public void storeObject(StorableOutputStream out) throws IOException {
            out.writeInt(x);
            out.writeInt(y);
        }

        /**
         * Both fields are plain ints, so reading y before x would swap them without any error.
         */
        public void restoreObject(StorableInputStream in) throws IOException {
            x = in.readInt();
            y = in.readInt();
        }

        public String toString() {
            return "Point("+x+", "+y+")";
        }

        private int x;
        private int y;
    }

    // Both streams get the same registry, so code 100 means Point on either side.
    static class ExampleTypes extends StorableTypes {
        ExampleTypes() {
            addStorableType(Point.class, 100);
        }
    }

    public static void main(String[] args) throws IOException {
        StorableTypes types = new ExampleTypes();

        Vector list = new Vector();
        list.addElement("one");
        list.addElement(Double.valueOf(2.5));
        Hashtable table = new Hashtable();
        table.put("name", "example");
        table.put("numbers", new int[] {1, 2, 3});
        table.put("list", list);
        table.put("origin", new Point(0, 0));
        Point[] path = {new Point(1, 2), new Point(3, 4)};

        // Without an argument, args[0] throws before any file is opened.
        StorableOutputStream out =
            new StorableOutputStream(new FileOutputStream(args[0]), types);
        out.writeObject(table);
        out.writeObject(path);
        out.close();

        StorableInputStream in =
            new StorableInputStream(new FileInputStream(args[0]), types);
        // Reads must follow the order of the writes: the Hashtable first, then the array.
        Hashtable table_read = (Hashtable)in.readObject();
        Point[] path_read = (Point[])in.readObject();
        in.close();

        // Hashtable enumerates in no fixed order, so lines may not follow the put order.
        for(Enumeration e=table_read.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Object value = table_read.get(key);
            // An int[] prints as an identity hash, so its elements are formatted here.
            if(value instanceof int[])
                value = Arrays.toString((int[])value);
            System.out.println(key+" = "+value);
        }
        System.out.println("path = "+Arrays.toString(path_read));
    }
}
