/*
 * Keeps per-id progress records (score, level, times and an extra value) in a shared map. The
 * records are loaded at construction from an AES/CBC-encrypted private file and written back on
 * save. Setters create missing entries and raise both the store-wide and per-entry dirty flags.
 * Save writes every entry to the local file, but only entries flagged since the last save go into
 * a summary packet for the server, and those flags are then cleared. Load and save build the
 * cipher IV from GameState's two ids.
 */
package app.gl;

import android.content.Context;
import android.util.Log;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ProgressStore {
	/**
	 * Created the first time the class is touched, which runs load immediately. The activity and
	 * the GameState ids must already be set by then.
	 */
	public static ProgressStore instance = new ProgressStore();		
		
	/**
	 * Set when a version byte above 1 is found at file or record level. Nothing in this class
	 * clears it, and while it is set load keeps no records.
	 */
	public static boolean corrupt = false;

	public final  String key = "AES_KEY_16_BYTES";
	
	public final  Map entries = new HashMap();
	public      RecordArrays records = null;
	/**
	 * Raised by setter changes and cleared at the start of save, so save does nothing until
	 * something changes.
	 */
	public boolean dirty = false;

	public ProgressStore() {
		load();
	}
		
    /**
     * One progress record. Its field order on disk is fixed by read and write, which must stay in
     * step.
     */
    static public class ProgressEntry {
        public String key;
        public int level = 0;
        public long duration = 0;
        public int score = 0;
        public long timestamp = 0;
        public long extra = 0;
        // cleared on save
        public transient boolean dirty = false;
        
       /**
        * Returns false when the first byte is below 1, which is how the 0 written after the last
        * entry ends the list. A version above 1 also marks the store corrupt.
        */
       public boolean read(final PacketStream reader) throws IOException {
    	   byte headerByte = reader.readByte();
    	   if (headerByte < 1)	// Null terminator or end of data.
    		   return false;
    	   if (headerByte != 1) {	// Unknown record version
    		   corrupt = true;
    		   return false;
    	   }
    	   key = reader.readString();
    	   level = reader.readInt();
    	   score = reader.readInt();
    	   duration = reader.readLong();
    	   timestamp = reader.readLong();
    	   extra = reader.readLong();
    	   return true;
        }
        
        /**
         * Writes version 1, then key, level, score, duration, timestamp and extra, in exactly the
         * order read expects.
         */
        public void write(final PacketStream stream) throws IOException {
        
        	stream.writeHeader((byte)1); // record version
            stream.writeString( key);
            stream.writeInt(level);
            stream.writeInt(score);
            stream.writeLong(duration);
            stream.writeLong(timestamp);
            stream.writeLong(extra);
        }
        
        /**
         * Summary for the server packet: key, score, timestamp and extra only, leaving out level
         * and duration, followed by a trailing byte 9.
         */
        public void writeSummary(final PacketStream stream) throws IOException {
             stream.writeHeader((byte)1); // record version
             stream.writeString( key);
             stream.writeInt(score);
             stream.writeLong(timestamp);
             stream.writeLong(extra);
             stream.writeByte((byte) 9);
        }
    }
    
    /**
     * Ten-slot parallel arrays plus one-slot extra arrays, all allocated up front.
     */
    static public class RecordArrays {
    	public int count = 0;
    	public long[] playerIds = new long[10];
    	public String[] names = new String[10];
    	public String[] countries = new String[10];
    	public int[] ranks = new int[10];
    	public int[] levels = new int[10];
    	
    	public long[] extraPlayerIds = new long[1];
    	public String[] extraNames = new String[1];
    	public String[] extraCountries = new String[1];
    	public int[] extraRanks = new int[1];
    	public int[] extraLevels = new int[1];
    }
    
    public int getScore(final String id) {
        synchronized (entries) {
            ProgressEntry e = (ProgressEntry)entries.get(id);
            if (e != null)
                return e.score;
            return 0;
        }
    }
    
    public long getTime(final String id) {
        synchronized (entries) {
            ProgressEntry e = (ProgressEntry)entries.get(id);
            if (e != null)
                return e.timestamp;
            return 0;
        }
    }
    
    /**
     * Creates the entry on first use with its other fields at zero. It marks the entry dirty even
     * when the score is unchanged, so the next save sends it to the server.
     */
    public void setScore(final String id, final int score) {
        synchronized (entries) {
            ProgressEntry e = (ProgressEntry)entries.get(id);
            if (e == null)
            {
                e = new ProgressEntry();
                e.key = id;
                entries.put(id, e);
            }
            e.score = score;
            dirty = true;
            e.dirty = true;
        }
    }
    
    /**
     * Unlike setScore, this marks dirty only when the timestamp actually changes, so repeating the
     * same time triggers no save. A missing entry is still created and kept in the map.
     */
    public void setTime(final String id, final long timestamp) {
        synchronized (entries) {
        	ProgressEntry e = (ProgressEntry)entries.get(id);
            if (e == null)
            {
                e = new ProgressEntry();
                e.key = id;
                entries.put(id, e);
            }
            if (e.timestamp != timestamp) {
	            e.timestamp = timestamp;
	            dirty = true;
	            e.dirty = true;
            }
        }
    }
    
    
    /**
     * Prefers prg.dat and falls back to prg-2.dat, the copy save leaves behind while writing.
     * Records go into a scratch map first and reach entries only after the whole file decrypts,
     * parses and ends with the 99 terminator. A bad file therefore leaves entries as they were,
     * and putAll keeps in-memory ids that the file lacks.
     */
    public void load() {
        Map loaded = new HashMap();
        File f = OrbWarsGLSurfaceViewStandardActivity.currentActivity.getApplicationContext().getFileStreamPath("prg.dat");
    	if (!f.exists()) {
    		f =  OrbWarsGLSurfaceViewStandardActivity.currentActivity.getApplicationContext().getFileStreamPath("prg-2.dat");
    		if (!f.exists())
    			return;
    	}
        try {
            int totalLength = (int)f.length();
            byte[] data = new byte[totalLength];
        	InputStream in = new FileInputStream(f);
        	
        	int off = 0;			
            int read = 0;
            // Reads until the file's full length has arrived or read returns nothing; the length
            // is cast to int for the array size.
            while (totalLength != 0 && (read = in.read(data, off,  totalLength)) > 0) {
            	off += read;        	
            	totalLength -= read;
            }
            in.close();

            // The 16-byte IV is pubId followed by priId, each most significant byte first, exactly
            // as save builds it. If the ids differ from those used at save, the first decrypted
            // block comes out different.
            byte[] key2 = new byte[16];

            long pid = GameState.instance.pubId;
            key2[0] = (byte)((pid >> 56) & 0xFF);
            key2[1] = (byte)((pid >> 48) & 0xFF);
            key2[2] = (byte)((pid >> 40) & 0xFF);
            key2[3] = (byte)((pid >> 32) & 0xFF);
            key2[4] = (byte)((pid >> 24) & 0xFF);
            key2[5] = (byte)((pid >> 16) & 0xFF);
            key2[6] = (byte)((pid >> 8) & 0xFF);
            key2[7] = (byte)((pid >> 0) & 0xFF);
            
            pid = GameState.instance.priId;
            key2[8] = (byte)((pid >> 56) & 0xFF);
            key2[9] = (byte)((pid >> 48) & 0xFF);
            key2[10] = (byte)((pid >> 40) & 0xFF);
            key2[11] = (byte)((pid >> 32) & 0xFF);
            key2[12] = (byte)((pid >> 24) & 0xFF);
            key2[13] = (byte)((pid >> 16) & 0xFF);
            key2[14] = (byte)((pid >> 8) & 0xFF);
            key2[15] = (byte)((pid >> 0) & 0xFF);
            IvParameterSpec iv = new IvParameterSpec(key2);

            byte[] result = null;
            try {
	            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
	            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
	            result = cipher.doFinal(data);
            } catch (InvalidKeyException e) {
                Log.w("BW", "mismatch", e);
            } catch (NoSuchAlgorithmException e) {
                Log.w("BW", "mismatch", e);
            } catch (NoSuchPaddingException e) {
                Log.w("BW", "mismatch", e);
            } catch (IllegalBlockSizeException e) {
                Log.w("BW", "mismatch", e);
            } catch (BadPaddingException e) {
                Log.w("BW", "mismatch", e);
            } catch (InvalidAlgorithmParameterException e) {
                Log.w("BW", "mismatch", e);
            }
            
            // Any cipher failure is logged above and leaves result null, so loading stops with
            // entries untouched.
            if (result == null) {
                Log.w("BW", "NNN no data");
                return;
            }


            PacketStream reader = new PacketStream(new ByteArrayInputStream(result));
        	boolean cont = true;
        	byte headerByte;
        	headerByte = reader.readByte();
        	// The stream must open with version 1. A higher version marks the data corrupt; 0 or a
        	// negative byte only skips the records, and the terminator check below still runs.
        	if (headerByte != 1) {	// Unexpected version
        		if (headerByte > 1)
        			corrupt = true;
        		cont = false;
        	}
            while (cont && !corrupt)
            {
            	ProgressEntry entry = new ProgressEntry();
            	if (!entry.read(reader))
            		break;
                loaded.put(entry.key, entry);
            }
            // The failed entry read has already consumed the 0 end byte, so this reads the
            // terminator. For a stream 1, record, record, 0, 99 it reads 99.
            headerByte = reader.readByte();	// Terminator
            reader.close();
            
            if (headerByte == 99 ) {
            	if (!corrupt)
            		entries.putAll(loaded);
            }
            
        } catch (IOException e) {
            Log.e("BW", "Local progress Load Error", e);
        }   
    }
    
    /**
     * Runs only when dirty. The flag is cleared before any I/O, so a failed save is not retried
     * until another setter marks the store dirty again.
     */
    public void save() {
    	Log.w("BW", "Score " + dirty);
        if (dirty) {
            dirty = false;
            File f = OrbWarsGLSurfaceViewStandardActivity.currentActivity.getApplicationContext().getFileStreamPath("prg.dat");
            File f2 = OrbWarsGLSurfaceViewStandardActivity.currentActivity.getApplicationContext().getFileStreamPath("prg-2.dat");
            File f3 = OrbWarsGLSurfaceViewStandardActivity.currentActivity.getApplicationContext().getFileStreamPath("prg-3.dat");
            // Moves the current file aside as prg-2.dat while the new one is built; load falls
            // back to it when prg.dat is absent.
            if (f.exists()) {
            	f2.delete();
            	f.renameTo(f2);
            }
            try {
	            PacketStream writer = new PacketStream(new ByteArrayOutputStream());
	            // Leading version byte 1, which load checks before reading any entry.
	            writer.writeByte((byte)1);            
	            ByteArrayOutputStream server = new ByteArrayOutputStream();
	            PacketStream serverWriter = new PacketStream(server);
	
	            // Server packet header: the string "pr", a 1 byte, a null string, then both ids.
	            // The dirty-entry summaries follow.
	            serverWriter.writeString("pr");
	            serverWriter.writeByte((byte)1);
	            serverWriter.writeString(null);
	            serverWriter.writeLong(GameState.instance.pubId);
	            serverWriter.writeLong(GameState.instance.priId);
	            boolean includesData = false;
	            for (Iterator i = entries.keySet().iterator(); i.hasNext(); )
	            {
	                Object k = i.next();
	                ProgressEntry e = (ProgressEntry)entries.get(k);
	                 // Every entry goes into the local file, but only dirty ones go into the
	                 // server packet; each entry's flag is cleared as it is summarized.
	                 e.write(writer);
	                if (e.dirty) {
	                    e.dirty = false;
	                    e.writeSummary(serverWriter);
	                    includesData = true;
	                }
	            }
              
	            // The 0 byte ends the entry list for ProgressEntry.read, and 99 is the terminator
	            // that load requires before accepting anything.
	            writer.writeHeader((byte)0); // end
	            writer.writeHeader((byte)99); // Terminator
	
	            serverWriter.writeHeader((byte)0); // end
	            serverWriter.writeHeader((byte)99); // Terminator

	            writer.close();
	            serverWriter.close();
	            
	            byte[] data = writer.toByteArray();
	            Log.w("BW", "anyDiff=" + includesData);
	            // The server packet is sent only when at least one entry was dirty.
	            if (includesData)
	            	 ServerClient.instance.sendPlayerData(serverWriter);
	            data = writer.toByteArray();
	            
	            byte[] key2 = new byte[16];
	
	            long pid = GameState.instance.pubId;
	            key2[0] = (byte)((pid >> 56) & 0xFF);
	            key2[1] = (byte)((pid >> 48) & 0xFF);
	            key2[2] = (byte)((pid >> 40) & 0xFF);
	            key2[3] = (byte)((pid >> 32) & 0xFF);
	            key2[4] = (byte)((pid >> 24) & 0xFF);
	            key2[5] = (byte)((pid >> 16) & 0xFF);
	            key2[6] = (byte)((pid >> 8) & 0xFF);
	            key2[7] = (byte)((pid >> 0) & 0xFF);
	            
	            pid = GameState.instance.priId;
	            key2[8] = (byte)((pid >> 56) & 0xFF);
	            key2[9] = (byte)((pid >> 48) & 0xFF);
	            key2[10] = (byte)((pid >> 40) & 0xFF);
	            key2[11] = (byte)((pid >> 32) & 0xFF);
	            key2[12] = (byte)((pid >> 24) & 0xFF);
	            key2[13] = (byte)((pid >> 16) & 0xFF);
	            key2[14] = (byte)((pid >> 8) & 0xFF);
	            key2[15] = (byte)((pid >> 0) & 0xFF);
	            IvParameterSpec iv = new IvParameterSpec(key2);

	            byte[] result = null;
	            try {
		            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		            result = cipher.doFinal(data);
	            } catch (InvalidKeyException e) {
	                Log.w("BW", "mismatch", e);
	            } catch (NoSuchAlgorithmException e) {
	                Log.w("BW", "mismatch", e);
	            } catch (NoSuchPaddingException e) {
	                Log.w("BW", "mismatch", e);
	            } catch (IllegalBlockSizeException e) {
	                Log.w("BW", "mismatch", e);
	            } catch (BadPaddingException e) {
	                Log.w("BW", "mismatch", e);
	            } catch (InvalidAlgorithmParameterException e) {
	                Log.w("BW", "mismatch", e);
	            }
	            
	            // If encryption fails, this returns with prg.dat already renamed to prg-2.dat, so
	            // the next load reads that older copy.
	            if (result == null) {
	                Log.w("BW", "NNN no data");
	                return;
	            }

	            // Writes to prg-3.dat first and renames it onto prg.dat only after the write
	            // completes, so a write that fails part-way does not leave a partial prg.dat.
	            try (FileOutputStream outputStream =  OrbWarsGLSurfaceViewStandardActivity.appContext.getApplicationContext().openFileOutput(f3.getName(), Context.MODE_PRIVATE)) {
	                outputStream.write(result);
	            }
	            f3.renameTo(f);
	
            } catch (IOException e) {
                Log.e("BW", "Local progress Save Error", e);
            } 
        }
    }
 }
