/*
 * Builds a map, once at class load, from country code to the position of its record in the flags
 * raw resource. It reads up to 257 code/name string pairs and stops early at a null code. Codes
 * spelled "null" and records with empty names are skipped but still use up an index. "GB-U" is
 * stored as "UK", and the open activity must already exist when the class is first used.
 */
package app.gl;

import android.util.Log;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CountryFlagIndex  {
	public static CountryFlagIndex instance = new CountryFlagIndex();
	public Map codeIndex = new HashMap();
	
	
	public CountryFlagIndex()	{
		try (InputStream in  = OrbWarsGLSurfaceViewStandardActivity.currentActivity.getApplicationContext().getResources().openRawResource(FlagResourceIds.flagsResourceId)) {
					
			PacketStream reader = new PacketStream(in);
			codeIndex.put("", 0);
			for (int i = 0; i <= 256; ++i) {			
				String code = reader.readString();
	
				if (code == null)
					return;
				
				String name = reader.readString();
				if (!code.equals("null") && !name.isEmpty()) {
					// Map GB-U to UK
					if (code.equals("GB-U"))
						code = "UK";
					codeIndex.put(code, i);
				}
			}
		} 
			catch (IOException e) {
				Log.e("BW", "Flags", e);
		}
		
	}

}
