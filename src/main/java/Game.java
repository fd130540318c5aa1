/*
 * Runs the MIDlet and serves game data from packed resource files, along with record-store saving
 * and small shared helpers. loadPakIndex reads each pak's header into three tables keyed by the
 * pak path, holding entry ids, per-entry values and byte offsets. Later reads either open a new
 * stream at one entry's offset through openFileStream, or walk a pak in order with openPak,
 * skipToNext or nextEntry, then closePak. The sequential calls share the static stream,
 * currentIds, currentValues, fileIndex and currentId, so only one pak can be walked at a time.
 * Every lookup needs loadPakIndex to have run first for that pak.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
    /**
     * Parallel arrays per pak path: the same position in each table describes the same entry.
     */
    static Hashtable idTable = new Hashtable();
    static Hashtable offsetTable = new Hashtable();
    static Hashtable valueTable = new Hashtable();
    static String currentPak;
    static short currentId;
    static short[] currentIds;
    static int[] currentValues;
    /**
     * Position of the entry the shared stream is at within currentIds and currentValues.
     */
    static int fileIndex;
    static DataInputStream stream;
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning;

    static Game instance;
    static MainScreen canvas;

    public void destroyMainApp(boolean isStart) {
        try {
            MainScreen.saveConfig();
            MainScreen.state = 9;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static short[] fileIds;

    /**
     * Clears slots from last to first, calling a per-type method on each non-null element before
     * dropping it; a null array or a type other than 0 to 3 does nothing.
     */
    static void releaseArray(Object array, int type) {
        if (array == null) {
            return;
        }
        switch (type) {
        case 0: {
            String[] strings = (String[])array;
            for (int i = strings.length; --i >= 0;) {
                strings[i] = null;
            }
            break;
        }
        case 1: {
            ScrollBar[] items = (ScrollBar[])array;
            for (int i = items.length; --i >= 0;) {
                if (items[i] != null) {
                    items[i].release();
                }

                items[i] = null;
            }
            break;
        }
        case 2: {
            Actor[] items = (Actor[])array;
            for (int i = items.length; --i >= 0;) {
                if (items[i] != null) {
                    items[i].release();
                }

                items[i] = null;
            }
            break;
        }
        case 3: {
            OptionList[] items = (OptionList[])array;
            for (int i = items.length; --i >= 0;) {
                if (items[i] != null) {
                    items[i].release();
                }

                items[i] = null;
            }
            break;
        }
        }
    }

    static int index;

    /**
     * Strict comparisons mean rectangles that only share an edge do not overlap: with x2 = 10 and
     * x3 = 10, x3 < x2 fails.
     */
    static boolean overlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return (x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1);
    }

    public Game() throws Exception {

    }

    /**
     * Positions the shared stream at entry 0 of the pak; the pak must already be indexed, or the
     * id lookup gives null and currentIds[0] throws.
     */
    static void openPak(String pak) throws Exception {
        currentPak = pak;
        currentIds = (short[])idTable.get(pak);
        currentValues = (int[])valueTable.get(pak);
        Game.fileIndex = 0;
        currentId = currentIds[Game.fileIndex];
        stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(pak));
        stream.skip(((int[])offsetTable.get(pak))[Game.fileIndex]);
    }

    /**
     * Drops the stream and the per-pak arrays, then asks for garbage collection and pauses 50 ms
     * to let it run.
     */
    static void closePak() throws Exception {
        stream.close();
        stream = null;
        currentIds = null;
        currentValues = null;
        System.gc();
        Thread.sleep(50L);
    }

    /**
     * Only advances the bookkeeping; the caller must already have read the previous entry's bytes
     * so the stream sits at the next one.
     */
    static DataInputStream nextEntry() throws Exception {
        fileIndex++;
        if (Game.fileIndex < currentIds.length) {
            currentId = currentIds[Game.fileIndex];
        }
        return stream;
    }

    /**
     * Linear search over the pak's ids, returning the matching entry's value, or -1 when the id is
     * absent.
     */
    static int findValue(String pak, short id) {
        fileIds = (short[])idTable.get(pak);
        foundIndex = -1;
        index = 0;
        while (index < fileIds.length) {
            if (id == fileIds[index]) {
                return ((int[])valueTable.get(pak))[index];
            }
            index++;
        }
        return -1;
    }

    static int foundIndex;

    /**
     * A missing id is logged, and the offset lookup at index -1 then throws
     * ArrayIndexOutOfBoundsException.
     */
    static DataInputStream openFileStream(String pak, int id) throws Exception {
        DataInputStream stream = null;
        fileIds = (short[])idTable.get(pak);
        foundIndex = -1;
        index = 0;
        while (index < fileIds.length) {
            if (id == fileIds[index]) {
                foundIndex = index;
                break;
            }
            index++;
        }
        if (foundIndex == -1) {
            System.out.println(new StringBuffer().append("file not found: pak(").append(pak).append("), file(").append(id).append(")").toString());
        }
        // index is reused here to hold the entry's byte offset.
        index = ((int[])offsetTable.get(pak))[foundIndex];
        stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(pak));
        stream.skip(index);
        return stream;
    }

    /**
     * Header layout: an int count, then per entry three ints: id (kept as a short), value, offset.
     */
    static void loadPakIndex(String pak) throws Exception {
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(pak));
        int count = stream.readInt();
        short[] ids = new short[count];
        int[] offsets = new int[count];
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = (short)stream.readInt();
            values[i] = stream.readInt();
            offsets[i] = stream.readInt();
        }
        idTable.put(pak, ids);
        offsetTable.put(pak, offsets);
        valueTable.put(pak, values);
        stream.close();
        stream = null;
    }

    /**
     * Skips currentValues[fileIndex] bytes, so entry values act as byte lengths when walking in
     * order. Moving past the last entry throws, which closes the pak and chains gr0 to gr1 to gr2.
     */
    static void skipToNext() throws Exception {
        try {
            stream.skip(currentValues[Game.fileIndex]);
            fileIndex++;
            currentId = currentIds[Game.fileIndex];
        } catch (ArrayIndexOutOfBoundsException ex) {
            closePak();
            if (currentPak.equals("/gr0.pak")) {
                openPak("/gr1.pak");
            } else if (currentPak.equals("/gr1.pak")) {
                openPak("/gr2.pak");
            }
        }
    }

    /**
     * Forgets a pak's index so its arrays can be collected; it must be reloaded before further
     * lookups.
     */
    static void removePak(String pak) throws Exception {
        idTable.remove(pak);
        offsetTable.remove(pak);
        valueTable.remove(pak);
        System.gc();
        Thread.sleep(50L);
    }

    public void pauseMainApp() {

    }

    /**
     * Stops sound 0 and shuts the app down before handing the MIDlet to the manager's
     * end-of-session display.
     */
    static void showVservAd() {
        GameScreen.stopSound(0);
        instance.destroyApp(true);
        Game.configHashTable = new Hashtable();
        Game.configHashTable.put("appId", "YOUR_APP_ID");
        new VservManager(instance, Game.configHashTable).showAtEnd();
    }

    static void readBytes(DataInputStream dataInputStream, byte[] bytes, int offset, int length) throws Exception {
        dataInputStream.readFully(bytes, offset, length);
    }

    /**
     * A count of zero or less returns null rather than an empty array.
     */
    static int[] readIntArray(DataInputStream stream) throws Exception {
        int[] array = null;
        short count = stream.readShort();
        if (count > 0) {
            array = new int[count];
            for (int i = 0; i < count; i++) {
                array[i] = stream.readInt();
            }

            return array;
        }
        return array;
    }

    /**
     * Reads a short count followed by that many modified-UTF-8 strings.
     */
    static String[] readStringArray(DataInputStream dataInputStream) throws Exception {
        String[] array = null;
        short count = dataInputStream.readShort();
        array = new String[count];
        for (int i = 0; i < count; i++) {
            array[i] = dataInputStream.readUTF();
        }
        return array;
    }

    /**
     * Only the first enumerated record is read; its bytes are already copied into an array, so the
     * stream stays usable after the store closes.
     */
    static DataInputStream readRecordStream(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(enumeration.nextRecord());
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        store.closeRecordStore();
        return dataInputStream;
    }

    /**
     * Overwrites the first existing record; in an empty store nextRecordId throws, and the catch
     * adds a new record instead.
     */
    static void saveRecord(String recordStoreName, ByteArrayOutputStream buffer) throws Exception {
        RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
        RecordEnumeration enumeration = null;
        try {
            enumeration = store.enumerateRecords(null, null, false);
            store.setRecord(enumeration.nextRecordId(), buffer.toByteArray(), 0, buffer.size());
        } catch (Exception exception) {
            store.addRecord(buffer.toByteArray(), 0, buffer.size());
        }
        store.closeRecordStore();
    }

    static void startLoading(boolean menu) {
        MainScreen.loadingMenu = menu;
        if (MainScreen.loadingMenu) {
            MainScreen.updateSound();
        }
        MainScreen.loadState = 0;
        MainScreen.progress = 0;
    }

    public void startMainApp() {
    }

    /**
     * Forwards to pauseMainApp only after the manager has flagged that the main app started.
     */
    public void pauseApp() {
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    public void destroyApp(boolean isStart) {
        destroyMainApp(isStart);
    }

    /**
     * Sets instance first because loadPakIndex reads resources through it.
     */
    public void constructorMainApp() {
        instance = this;
        try {
            loadPakIndex("/lev.pak");
            loadPakIndex("/obj.pak");
            loadPakIndex("/menu.pak");
            // Failures loading gr0 or gr1 are ignored, so startup continues without those indexes.
            try {
                loadPakIndex("/gr0.pak");
                loadPakIndex("/gr1.pak");
            } catch (Exception exception) {

            }
            canvas = new MainScreen();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

    }

    /**
     * The guard makes the start-up display run once even if startApp is called again; later calls
     * go to startMainApp once the manager sets its flag.
     */
    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        if (Game.isStartInstanceRunning) {
            return;
        }
        Game.isStartInstanceRunning = true;
        Game.configHashTable = new Hashtable();
        Game.configHashTable.put("appId", "YOUR_APP_ID");
        new VservManager(this, Game.configHashTable).showAtStart();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
