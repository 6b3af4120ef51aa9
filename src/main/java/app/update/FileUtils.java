/*
 * Static stream and file helpers for the update code: buffered copying, UTF-8 text reading, hex
 * digests, recursive deletion, moving, gunzip and zip extraction into AppEnv's assets directory.
 * The stream-taking readers close the stream they are given. The file-taking checksum helpers turn
 * read failures into null or false instead of throwing. Both extractors resolve their target
 * through AppEnv.getInstance().
 */
package app.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Copies until read returns -1 and closes neither stream, so callers own both. With a
     * ZipInputStream as input, -1 comes at the end of the current entry.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            // Decoding all collected bytes at once keeps multibyte characters intact even when
            // they are split across two buffer reads.
            return out.toString("UTF-8");
        }
    }

    private static String digest(InputStream in, String algorithm) throws IOException {
        try (InputStream input = in) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x pads each byte to two lower-case hex digits, so byte 0x0a gives "0a" and
                // byte -1 gives "ff"; MD5 therefore yields 32 characters and SHA-1 yields 40.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }

    /**
     * Lower-case hex MD5 of the stream, which it closes.
     */
    public static String computeChecksum(InputStream in) throws IOException {
        return digest(in, "MD5");
    }

    /**
     * Lower-case hex MD5 of the file, or null when it cannot be read.
     */
    public static String checksum(File file) {
        try {
            // The stream is closed by digest; a missing file throws FileNotFoundException, an
            // IOException, so the result is null.
            return digest(new FileInputStream(file), "MD5");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean verifySha1(File file, String hex) {
        try {
            // equalsIgnoreCase lets an upper-case expected hex match, and a null hex gives false.
            return digest(new FileInputStream(file), "SHA-1").equalsIgnoreCase(hex);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a directory with everything below it. True when nothing is left.
     */
    public static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file, so the loop is skipped and only the file itself
        // is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result is true if the file is already gone even though delete failed; a child that
        // could not be removed leaves the directory non-empty, so its delete fails.
        return file.delete() || !file.exists();
    }

    /**
     * Unpacks every entry into AppEnv's assets directory under dirName.
     */
    public static void unzip(ZipInputStream zip, String dirName) throws IOException {
        File target = new File(AppEnv.getInstance().getAssetsDir(), dirName);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // Each entry name is resolved as a path relative to target.
            File file = new File(target, entry.getName());
            if (entry.isDirectory()) {
                // Directory entries only create directories and carry no data to copy.
                file.mkdirs();
                continue;
            }
            // Parent directories are created here because a file's directory entry may be absent
            // or may come later in the archive.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // copy stops at this entry's end, so each file gets only its own bytes before
                // getNextEntry moves on.
                copy(zip, out);
            }
        }
        // With this call an archive that has no entries still leaves the target directory in
        // place.
        target.mkdirs();
    }

    public static void writeString(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so earlier contents are replaced rather
        // than appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Renames, or else copies and deletes the source.
     */
    public static boolean moveFile(File from, File to) {
        // renameTo can fail, for example across file systems, and the copy path then takes over.
        if (from.renameTo(to)) {
            return true;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        } catch (IOException e) {
            // A partly written target is removed, and the source stays untouched.
            to.delete();
            return false;
        }
        // After a successful copy, the result is whether the source could be deleted; false leaves
        // both files in place.
        return from.delete();
    }

    public static boolean gunzip(File in, File out) {
        // The resources open in order, so input that is not gzip fails in the GZIPInputStream
        // constructor before the output file is created.
        try (InputStream input = new GZIPInputStream(new FileInputStream(in));
             OutputStream output = new FileOutputStream(out)) {
            copy(input, output);
            return true;
        } catch (IOException e) {
            AppLog.warn("FileUtils", "gunzip failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * For each key -> hash of the manifest's "files", writes the one entry of hashDir/hash.zip to
     * assetsDir/dirName/key.
     */
    public static void extractManifest(JSONObject manifest, String dirName) throws IOException, JSONException {
        // Example: files {"index.html": "ab12"} reads hashDir/ab12.zip and writes it to
        // assetsDir/dirName/index.html.
        File target = new File(AppEnv.getInstance().getAssetsDir(), dirName);
        File hashDir = AppEnv.getInstance().getHashDir();
        JSONObject files = manifest.getJSONObject("files");
        for (Iterator<String> it = files.keys(); it.hasNext(); ) {
            String key = it.next();
            File file = new File(target, key);
            file.getParentFile().mkdirs();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(hashDir, files.getString(key) + ".zip")))) {
                // Only the first entry of each archive is read, and any later entries are ignored.
                zip.getNextEntry();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zip, out);
                }
            }
        }
    }

    /**
     * Moves the extracted files into optimizedDir when one is given; with null they stay in place.
     */
    public static void processExtractedDir(File dir, File optimizedDir) {
        if (optimizedDir == null) {
            return;
        }
        // If dir does not exist, listFiles gives null, nothing is moved and optimizedDir is not
        // created.
        File[] children = dir.listFiles();
        if (children != null) {
            optimizedDir.mkdirs();
            for (File child : children) {
                // Names are kept, and moveFile's result is not checked, so a failed move leaves
                // that child in dir.
                moveFile(child, new File(optimizedDir, child.getName()));
            }
        }
    }
}
