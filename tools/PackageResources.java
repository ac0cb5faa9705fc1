// Build step, run as a single-file program: java tools/PackageResources.java AAPT_APK ASSETS OUT_APK
// aapt (v1) always gives the attr type id 0x01, while R.java's ids start the drawable type there.
// res/values/public.xml pins each type one higher; this moves attr last and every other type down
// by one, in resources.arsc and in the compiled manifest, then adds the assets as they are.
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PackageResources {
    private static int typeCount;

    public static void main(String[] args) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile apk = new ZipFile(args[0])) {
            for (ZipEntry entry : java.util.Collections.list(apk.entries()))
                entries.put(entry.getName(), apk.getInputStream(entry).readAllBytes());
        }
        ByteBuffer table = buffer(entries.get("resources.arsc"));
        rewriteTable(table);
        rewriteXml(buffer(entries.get("AndroidManifest.xml")));
        Path assets = Path.of(args[1]);
        try (Stream<Path> files = Files.walk(assets)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator)
                entries.put("assets/" + assets.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[2]))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // Stored, so that resources.arsc can be mapped and .gz assets stay as they are.
                ZipEntry stored = new ZipEntry(entry.getKey());
                CRC32 crc = new CRC32();
                crc.update(entry.getValue());
                stored.setMethod(ZipEntry.STORED);
                stored.setSize(entry.getValue().length);
                stored.setCrc(crc.getValue());
                out.putNextEntry(stored);
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
    }

    private static ByteBuffer buffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int type(int id) {
        return id == 1 ? typeCount : id - 1;
    }

    private static int reference(int value) {
        if (value >>> 24 != 0x7f) return value;
        return (value & 0xff00ffff) | type((value >>> 16) & 0xff) << 16;
    }

    /** Res_value at offset: size(2) res0(1) dataType(1) data(4); references and attributes move. */
    private static void value(ByteBuffer data, int offset) {
        int kind = data.get(offset + 3);
        if (kind == 1 || kind == 2) data.putInt(offset + 4, reference(data.getInt(offset + 4)));
    }

    private static void rewriteTable(ByteBuffer data) {
        int chunk = data.getShort(2);
        while (chunk < data.limit()) {
            if (data.getShort(chunk) == 0x0200) rewritePackage(data, chunk);
            chunk += data.getInt(chunk + 4);
        }
    }

    private static void rewritePackage(ByteBuffer data, int start) {
        // The type-name pool: rotate its offsets so that "attr" goes last.
        int pool = start + data.getInt(start + 268);
        typeCount = data.getInt(pool + 8);
        int offsets = pool + data.getShort(pool + 2);
        int first = data.getInt(offsets);
        for (int index = 1; index < typeCount; index++)
            data.putInt(offsets + 4 * (index - 1), data.getInt(offsets + 4 * index));
        data.putInt(offsets + 4 * (typeCount - 1), first);
        int end = start + data.getInt(start + 4);
        for (int chunk = start + data.getShort(start + 2); chunk < end; chunk += data.getInt(chunk + 4)) {
            int kind = data.getShort(chunk);
            if (kind != 0x0201 && kind != 0x0202) continue;
            data.put(chunk + 8, (byte) type(data.get(chunk + 8) & 0xff));
            if (kind == 0x0201) rewriteEntries(data, chunk);
        }
    }

    private static void rewriteEntries(ByteBuffer data, int chunk) {
        int count = data.getInt(chunk + 12);
        int entries = chunk + data.getInt(chunk + 16);
        int offsets = chunk + data.getShort(chunk + 2);
        for (int index = 0; index < count; index++) {
            int offset = data.getInt(offsets + 4 * index);
            if (offset == -1) continue;
            int entry = entries + offset;
            int size = data.getShort(entry);
            if ((data.getShort(entry + 2) & 1) == 0) {
                value(data, entry + size);
                continue;
            }
            // A bag: parent, count, then count maps of name and value.
            data.putInt(entry + 8, reference(data.getInt(entry + 8)));
            int maps = data.getInt(entry + 12);
            for (int map = entry + size; maps-- > 0; map += 12) {
                data.putInt(map, reference(data.getInt(map)));
                value(data, map + 4);
            }
        }
    }

    private static void rewriteXml(ByteBuffer data) {
        for (int chunk = data.getShort(2); chunk < data.limit(); chunk += data.getInt(chunk + 4)) {
            if (data.getShort(chunk) != 0x0102) continue;
            int extension = chunk + data.getShort(chunk + 2);
            int attribute = extension + data.getShort(extension + 8);
            int size = data.getShort(extension + 10);
            for (int count = data.getShort(extension + 12); count-- > 0; attribute += size)
                value(data, attribute + 12);
        }
    }
}
