/*
 * Talks to the game server. Most request methods fill a PacketStream with a command name, a
 * version byte, a string, the player's pubId and priId, a command body and a closing byte 99, then
 * pass it to transceive on a new thread. transceive encrypts it with AES-CBC under a fresh random
 * IV, POSTs the IV plus the ciphertext, skips the reply's first 16 bytes and decrypts the rest
 * with the same IV. Replies are read in fixed field order, and their results are applied only when
 * the closing byte is 99, updating shared singletons such as GameState and ProgressStore from the
 * worker thread.
 */
package app.gl;

import android.os.Build;
import android.util.Log;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerClient {
	/**
	 * Shared singleton; the worker threads call reportAds and onSynced through it.
	 */
	public static ServerClient instance = new ServerClient();
	/**
	 * lastSecond and secondCount form a coarse play-time counter that tickSecond advances and
	 * sendIncrement drains.
	 */
	public long lastSecond;
	public int secondCount;

	/**
	 * Serves as the AES key both for encrypting requests and for decrypting replies in transceive,
	 * so the server must hold the same key.
	 */
	public final String cipherKey = "AES_KEY_16_BYTES";
	/**
	 * Set while an ad report is in flight, so reportAds starts at most one at a time. The worker
	 * thread clears it after a reply, a null result or an IOException.
	 */
	public boolean busy = false;

	/**
	 * Starts a new count from the current whole second.
	 */
	public void resetTimer() {
		lastSecond = System.currentTimeMillis() / 1000;
		secondCount = 0;
	}

	/**
	 * Increments at most once per wall-clock second, however often it is called. Example: with
	 * lastSecond 10, calls at 10.2 s, 10.7 s and 11.1 s add one, and only on the last call.
	 */
	public void tickSecond() {
		long now = System.currentTimeMillis() / 1000;
		if (now != lastSecond) {
			lastSecond = now;
			secondCount++;
		}
	}

	public void reportAds() {
		// Only counters 16, 5, 7, 4 and 12 decide whether to report; if those are all zero, the
		// report is skipped even when other counters are non-zero.
		if (GameState.instance.adCount16 == 0
				&& GameState.instance.adCount5 == 0
				&& GameState.instance.adCount7 == 0
				&& GameState.instance.adCount4 == 0
				&& GameState.instance.adCount12 == 0) {
			Log.w("Ads", "skip ad");
			return;
		}
		if (busy) {
			return;
		}
		busy = true;

		Log.w("BW", "Ads " + GameState.instance.adCount16);

		try {

			// Request body: the tag "admob", all sixteen counters in order, then two zero ints.
			final PacketStream packet = new PacketStream();
			packet.writeString("ad");
			packet.writeByte((byte) 1);// version 1

			packet.writeString(null);
			packet.writeLong(GameState.getInstance().pubId);
			packet.writeLong(GameState.getInstance().priId);

			packet.writeString("admob");
			packet.writeInt(GameState.instance.adCount1);
			packet.writeInt(GameState.instance.adCount2);
			packet.writeInt(GameState.instance.adCount3);
			packet.writeInt(GameState.instance.adCount4);
			packet.writeInt(GameState.instance.adCount5);
			packet.writeInt(GameState.instance.adCount6);
			packet.writeInt(GameState.instance.adCount7);
			packet.writeInt(GameState.instance.adCount8);
			packet.writeInt(GameState.instance.adCount9);
			packet.writeInt(GameState.instance.adCount10);
			packet.writeInt(GameState.instance.adCount11);
			packet.writeInt(GameState.instance.adCount12);
			packet.writeInt(GameState.instance.adCount13);
			packet.writeInt(GameState.instance.adCount14);
			packet.writeInt(GameState.instance.adCount15);
			packet.writeInt(GameState.instance.adCount16);
			packet.writeInt(0);
			packet.writeInt(0);

			packet.writeByte((byte) 99);
			// The exchange runs on its own thread, so reportAds returns before the reply arrives.
			Thread t = new Thread() {

				@Override
				public void run() {

					try {
						// Reply layout: a string and three bytes that are skipped, then the status
						// byte.
						PacketStream dis = transceive(packet, "inc");
						if (dis != null) {
							dis.readString();
							dis.readByte();
							dis.readByte();
							dis.readByte();
							byte s = dis.readByte();

							// Counters are cleared only on status 99, so a rejected report keeps
							// them for the next attempt.
							if (s == 99) {
								Log.w("BW", "ad done");

								GameState.instance.adCount1 = 0;
								GameState.instance.adCount2 = 0;
								GameState.instance.adCount3 = 0;
								GameState.instance.adCount4 = 0;
								GameState.instance.adCount5 = 0;
								GameState.instance.adCount6 = 0;
								GameState.instance.adCount7 = 0;
								GameState.instance.adCount8 = 0;
								GameState.instance.adCount9 = 0;
								GameState.instance.adCount10 = 0;
								GameState.instance.adCount11 = 0;
								GameState.instance.adCount12 = 0;
								GameState.instance.adCount13 = 0;
								GameState.instance.adCount14 = 0;
								GameState.instance.adCount15 = 0;
								GameState.instance.adCount16 = 0;
							} else {
								Log.e("BW", "Bad ad");
							}
						}
						// Cleared even when transceive returned null, so a failed connection
						// doesn't block later reports.
						busy = false;
					} catch (IOException e) {
						busy = false;
						Log.e("BW", "Comm error 5", e);
					}
				}
			};
			t.start();

		} catch (IOException e) {
			Log.e("BW", "Comm error 6", e);
		}

	}

	/**
	 * Requests a score table for scoreType. On success it publishes the table to ProgressStore and
	 * runs runnable on the worker thread, not the UI thread.
	 */
	public void login(final String scoreType, final Runnable runnable) {

		try {

			final PacketStream packet = new PacketStream();
			packet.writeString("ghss1");
			packet.writeByte(VERSION_LOGIN);// version 2

			packet.writeString("");
			packet.writeLong(GameState.getInstance().pubId);
			packet.writeLong(GameState.getInstance().priId);

			packet.writeString(scoreType);

			packet.writeByte((byte) 99);
			Thread t = new Thread() {

				@Override
				public void run() {
					try {
						PacketStream dis = transceive(packet, "login");
						if (dis != null) {
							dis.readString();
							// The reply's own version byte decides the row layout: from
							// VERSION_LOGIN on, each row carries a country string after the name.
							byte version = dis.readByte();

							dis.readInt();
							dis.readString();
							dis.readLong();
							dis.readLong();

							// count rows follow, each holding a playerId, name, optional country,
							// level and rank. RecordArrays' arrays are filled by index, so count
							// has to fit their size.
							int count = dis.readInt();

							ProgressStore.RecordArrays records = new ProgressStore.RecordArrays();
							records.count = count;
							int i;

							for (i = 0; i < count; i++) {
								records.playerIds[i] = dis.readLong();
								records.names[i] = dis.readString();
								if (version >= VERSION_LOGIN) {
									records.countries[i] = dis.readString();
								}
								records.levels[i] = dis.readInt();
								records.ranks[i] = dis.readInt();
							}

							// One extra row with the same layout follows the table and goes into
							// slot 0 of the extra arrays.
							records.extraPlayerIds[0] = dis.readLong();
							records.extraNames[0] = dis.readString();
							if (version >= VERSION_LOGIN) {
								records.extraCountries[0] = dis.readString();
							}
							records.extraLevels[0] = dis.readInt();
							records.extraRanks[0] = dis.readInt();
							byte s = dis.readByte();
							Log.e("BW", "Comm s99 " + s);
							// ProgressStore's table is replaced only after a closing 99 is read,
							// so a reply with any other closing byte leaves the previous table in
							// place.
							if (s == 99) {
								ProgressStore.instance.records = records;
								runnable.run();
							}
						}

					} catch (IOException e) {
						Log.e("BW", "Comm error 18", e);
					}

				}
			};
			t.start();

		} catch (IOException e) {
			Log.e("BW", "Comm error 18b", e);
		}

	}

	/**
	 * Uploads the profile name and country under command "upr"; the remaining strings are sent as
	 * null and the numeric fields as zero.
	 */
	public void sendProfile(final String profileName, final String profileCountry,
			final Runnable runnable) {

		try {

			final PacketStream packet = new PacketStream();
			packet.writeString("upr");
			packet.writeByte((byte) 1);// version 1

			packet.writeString("");
			packet.writeLong(GameState.getInstance().pubId);
			packet.writeLong(GameState.getInstance().priId);

			packet.writeString(profileName);
			packet.writeString(profileCountry);
			packet.writeString(null);
			packet.writeString(null);
			packet.writeString(null);
			packet.writeString(null);

			packet.writeInt(0);
			packet.writeInt(0);
			packet.writeInt(0);
			packet.writeInt(0);
			packet.writeLong(0);
			packet.writeLong(0);
			packet.writeLong(0);
			packet.writeLong(0);

			packet.writeByte((byte) 99);
			Thread t = new Thread() {

				@Override
				public void run() {

					try {
						// The reply's fields are read only to reach the status byte. runnable runs
						// on the worker thread, and only when it is non-null and the status is 99.
						PacketStream dis = transceive(packet, "sendProfile");
						if (dis != null) {
							dis.readString();
							dis.readByte();

							dis.readInt();
							dis.readString();
							dis.readLong();
							dis.readLong();

							dis.readInt();

							byte s = dis.readByte();
							Log.e("BW", "Comm s99 " + s);
							if (s == 99) {

								if (runnable != null) {
									runnable.run();
								}

							}
						}

					} catch (IOException e) {
						Log.e("BW", "Comm error 19", e);
					}

				}
			};
			t.start();

		} catch (IOException e) {
			Log.e("BW", "Comm error 19b", e);
		}

	}

	/**
	 * Sends the stored display and billing country values under command "pp", together with the
	 * platform name, a fixed 120 and the device SDK level. It uses the reply to adopt
	 * server-issued ids and country values.
	 */
	public void syncPurchases() {

		try {

			final PacketStream packet = new PacketStream();
			packet.writeString("pp");
			packet.writeByte((byte) 1);// version 1

			packet.writeString("");
			packet.writeLong(GameState.getInstance().pubId);
			packet.writeLong(GameState.getInstance().priId);

			packet.writeString(GameState.getInstance().getString("dispC"));
			packet.writeString(GameState.getInstance().getString("bkC"));
			packet.writeString(GameState.getInstance().getString("bkCP"));
			packet.writeString("google");

			packet.writeString(null);
			packet.writeString(null);
			packet.writeString(null);
			packet.writeLong(0);
			packet.writeLong(0);
			packet.writeLong(0);
			packet.writeLong(0);

			packet.writeInt(120);
			packet.writeInt(Build.VERSION.SDK_INT);
			packet.writeInt(0);
			packet.writeInt(0);

			packet.writeByte((byte) 99);
			Thread t = new Thread() {

				@Override
				public void run() {
					try {
						// The "login" label only appears in transceive's log line.
						PacketStream dis = transceive(packet, "login");
						if (dis != null) {
							dis.readString();
							dis.readByte();

							dis.readInt();
							dis.readString();
							// uniqueId and priId are the server's view of the player's ids; the
							// news string read below goes to applyServerFlags.
							long uniqueId = dis.readLong();
							long priId = dis.readLong();

							String displayCountry = dis.readString();
							String bankCountry = dis.readString();
							String bankCountryP = dis.readString();
							String statusNewsString = dis.readString();

							dis.readString();

							dis.readLong();
							dis.readLong();
							dis.readLong();
							dis.readLong();

							dis.readInt();
							dis.readInt();
							dis.readInt();
							dis.readInt();

							byte s = dis.readByte();
							if (s == 99) {
								// First-time adoption: when the device has no pubId yet, the ids
								// and country values are stored under both the plain keys and the
								// "i"-suffixed keys. The profile is also reset to an empty name
								// and the country "XX".
								if (uniqueId != 0
										&& GameState.instance.pubId == 0) {
									GameState.instance.pubId = uniqueId;
									GameState.instance.priId = priId;

									GameState.instance.putLong("pubId",
											uniqueId);
									GameState.instance.putLong("priId",
											priId);
									GameState.instance.putLong("pubIdi",
											uniqueId);
									GameState.instance.putLong("priIdi",
											priId);
									GameState.instance.putString(
											"profileName", "");
									GameState.instance.putString(
											"profileCountry", "XX");
									GameState.instance.putString(
											"dispC", displayCountry);
									GameState.instance.putString(
											"bkC", bankCountry);
									GameState.instance.putString(
											"bkCP", bankCountryP);
									GameState.instance.putString(
											"dispCi", displayCountry);
									GameState.instance.putString(
											"bkCi", bankCountry);
									GameState.instance.putString(
											"bkCPi", bankCountryP);

									MenuScreen ms = Viewport.instance.menuScreen;
									if (ms != null) {
										MenuItem supportIdText = ms.supportIdItem;
										if (supportIdText != null) {
											// String concatenation turns a null displayCountry
											// into the text "null" rather than throwing.
											supportIdText.label = ""
													+ displayCountry;
										}
									}
								}
								// After the block above sets pubId to uniqueId, this test is
								// false. It therefore runs only when an existing non-zero pubId
								// differs from the server's, and then only the plain id keys are
								// rewritten. Example: local 5 with server 7 writes 7, while local
								// 0 with server 7 is handled above.
								if (uniqueId != 0
										&& GameState.instance.pubId != uniqueId) {
									GameState.instance.pubId = uniqueId;
									GameState.instance.priId = priId;

									GameState.instance.putLong("pubId",
											uniqueId);
									GameState.instance.putLong("priId",
											priId);
								}
								Log.w("BW", "PP " + displayCountry + " "
										+ bankCountry + " " + bankCountryP);
								// Once the ids are settled, the server flags are applied, the
								// onSynced hook runs and pending ad counters are reported, all on
								// this worker thread.
								Viewport.instance
										.applyServerFlags(statusNewsString);
								ServerClient.instance.onSynced();
								ServerClient.instance.reportAds();

							} else {
								Log.w("BW", "Bad PP");
							}
						}
					} catch (IOException e) {
						Log.e("BW", "Comm error 1", e);
					}
				}
			};
			t.start();
		} catch (IOException e) {
			Log.e("BW", "Comm error 1b", e);
		}

	}

	/**
	 * Does nothing here; it is public and non-final, so a subclass can hook the end of a
	 * successful sync.
	 */
	public void onSynced() {
	}

	/**
	 * Sent as the login request version and compared with the reply's version to decide whether
	 * rows carry a country.
	 */
	private static final byte VERSION_LOGIN = 2;

	/**
	 * Sends a packet the caller has already built and closed. The reply is only logged: a string,
	 * three bytes and two strings are skipped before the status byte.
	 */
	public void sendPlayerData(final PacketStream packet) {
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					PacketStream dis = transceive(packet, "spd");
					if (dis != null) {
						dis.readString();
						dis.readByte();
						dis.readByte();
						dis.readByte();

						dis.readString();
						dis.readString();
						if (dis.readByte() == 99) {

							Log.w("BW", "PR ok");
						} else {
							Log.e("BW", "Bad PR");
						}
					}
				} catch (IOException e) {
					Log.e("BW", "Comm error 2", e);
				}
			}
		};
		t.start();
	}

	/**
	 * Redeems a progress code from the earlier game. When accepted, the server's status string and
	 * level/score pairs are stored in GameState.
	 */
	public void loadBw1Progress(final String bw1code) {

		try {

			final PacketStream packet = new PacketStream();
			packet.writeString("gbw1");
			packet.writeByte((byte) 1);// version 1
			packet.writeString("");
			packet.writeLong(GameState.getInstance().pubId);
			packet.writeLong(GameState.getInstance().priId);
			packet.writeString(bw1code);
			packet.writeInt(0);

			packet.writeByte((byte) 99);
			Thread t = new Thread() {

				@Override
				public void run() {
					try {
						PacketStream dis = transceive(packet, "getBw1Levels");
						if (dis != null) {
							dis.readString();
							dis.readByte();
							String status = dis.readString();
							// Three level and score pairs are kept (attack, defend, slide); the
							// two pairs after them are read and discarded.
							int attackLevel = dis.readInt();
							long attackScore = dis.readLong();
							int defendLevel = dis.readInt();
							long defendScore = dis.readLong();
							int slideLevel = dis.readInt();
							long slideScore = dis.readLong();
							dis.readInt();
							dis.readLong();
							dis.readInt();
							dis.readLong();
							int flags = dis.readInt();
							byte s = dis.readByte();
							// Accepted only when the closing byte is 99 and status is non-null and
							// doesn't start with "ERR". The code is then stored under a key built
							// from the status, e.g. status "A" gives the key "bw1codeA".
							if (s == 99 && status != null
									&& !status.startsWith("ERR")) {

								GameState.getInstance().putString("bw1code"
										+ status, bw1code);
								GameState.getInstance().putLong("bw1attackScore",
										attackScore);
								GameState.getInstance().putInt("bw1attackLevel",
										attackLevel);
								GameState.getInstance().putLong("bw1defendScore",
										defendScore);
								GameState.getInstance().putInt("bw1defendLevel",
										defendLevel);
								GameState.getInstance().putLong("bw1slideScore",
										slideScore);
								GameState.getInstance().putInt("bw1slideLevel",
										slideLevel);
								GameState.getInstance().putInt("bw1flags",
										flags);

								// showMessage is called from the worker thread through the
								// activity's static currentActivity.
								OrbWarsGLSurfaceViewStandardActivity.currentActivity
										.showMessage(
												"Bubble Wars 1 progress loaded and will be banked for future use.",
												null);

							} else {
								Log.e("BW", "Bad bw1");
								// ERR6 gets its own message; every other rejection gets the
								// generic try-again message.
								if ("ERR6".equals(status)) {
									OrbWarsGLSurfaceViewStandardActivity.currentActivity
											.showMessage(
													"Bubble Wars 1 progress code was already used and could not be loaded.",
													null);
								} else {
									OrbWarsGLSurfaceViewStandardActivity.currentActivity
											.showMessage(
													"Bubble Wars 1 progress could not be loaded. Please try again later.",
													null);
								}
							}
						}

					} catch (IOException e) {
						Log.w("BW", "GBW", new Exception("XYZ"));
					}
				}
			};
			t.start();
		} catch (IOException e) {
			Log.e("BW", "Comm error 14");
		}

	}

	/**
	 * Reports an increment of value for itemName in packageName; a null packageName is only
	 * logged, and the request is still sent.
	 */
	public void sendIncrement(final String itemName,
			final String packageName, final int value, int incrementCode) {
		if (packageName == null) {
			Log.e("BW", "missing file name", new Exception());
		}
		int secondTime = 0;
		// Code 10 sends zero seconds and leaves the counter running; any other code sends the
		// accumulated seconds and restarts from zero. Example: a counter of 42 with code 3 sends
		// 42 and resets, and a following code 10 sends 0 and leaves the counter untouched.
		if (incrementCode != 10) {
			secondTime = secondCount;
			secondCount = 0;
		}
		Log.w("BW", "inc");
		try {
			final PacketStream packet = new PacketStream();
			packet.writeString("inc");
			packet.writeByte((byte) 1);// version 1
			packet.writeString(null);
			packet.writeLong(GameState.getInstance().pubId);
			packet.writeLong(GameState.getInstance().priId);

			// Body: byte 1, the two names, value, code, seconds, a zero long and the bytes 9 and
			// 0, all before the closing 99.
			packet.writeByte((byte) 1);
			packet.writeString(itemName);
			packet.writeString(packageName);
			packet.writeInt(value);
			packet.writeInt(incrementCode);
			packet.writeInt(secondTime);
			packet.writeLong(0);
			packet.writeByte((byte) 9);
			packet.writeByte((byte) 0);

			packet.writeByte((byte) 99);
			Thread t = new Thread() {

				@Override
				public void run() {
					try {
						PacketStream dis = transceive(packet, "inc");
						if (dis != null) {
							dis.readString();
							dis.readByte();
							dis.readByte();
							dis.readByte();
							byte s = dis.readByte();

							if (s == 99) {
								Log.w("BW", "inc done");
							} else {
								Log.e("BW", "Bad Inc");
							}
						}
					} catch (IOException e) {
						Log.e("BW", "Comm error 4", e);
					}
				}
			};
			t.start();
		} catch (IOException e) {
			Log.e("BW", "Comm error 4b", e);
		}

	}

	// encrypts the packet with a random IV, posts it and decrypts the reply
	public final PacketStream transceive(PacketStream src, String log) {

		try {
			// The plaintext bytes come from the delegate's buffer.
			byte[] bytes = src.toByteArray();
			byte iv[] = new byte[16];
			int i;
			// A fresh 16-byte IV is drawn for each request. It is sent in clear ahead of the
			// ciphertext and reused below to decrypt the reply, so the server must answer under
			// the same IV.
			new SecureRandom().nextBytes(iv);

			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

			byte[] b = null;

			try {

				SecretKeySpec keySpec = new SecretKeySpec(
						cipherKey.getBytes(), "AES");

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

				// encrypt the message
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
				b = cipher.doFinal(bytes);

			} catch (InvalidKeyException e) {
				Log.w("BW", "alg mismatch", e);
			} catch (NoSuchAlgorithmException e) {
				Log.w("BW", "alg mismatch", e);
			} catch (NoSuchPaddingException e) {
				Log.w("BW", "alg mismatch", e);
			} catch (IllegalBlockSizeException e) {
				Log.w("BW", "alg mismatch", e);
			} catch (BadPaddingException e) {
				Log.w("BW", "alg mismatch", e);
			} catch (InvalidAlgorithmParameterException e) {
				Log.w("BW", "alg mismatch", e);
			}

			// Any cipher setup or encryption failure leaves b null, so the method returns null
			// before opening a connection.
			bytes = b;
			if (bytes == null) {
				Log.w("BW", "NNN no data");
				return null;
			}
			URL url;
			HttpURLConnection urlConnection = null;
			// The endpoint comes from the stored serverUrl setting, falling back to the built-in
			// default.
			url = new URL(GameState.getInstance().getStringDefault("serverUrl", "https://srv.game.example/s"));
			urlConnection = (HttpURLConnection) url.openConnection();

			if (urlConnection == null) {
				Log.w("NO C", "NOC for log " + urlConnection);
				return null;
			}

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// Fixed-length streaming requires exactly this many bytes: the 16 IV bytes plus the
			// ciphertext. Example: a 40-byte packet pads to 48 ciphertext bytes, giving 64.
			int contentLength = bytes.length + 16;
			urlConnection.setFixedLengthStreamingMode(contentLength);

			OutputStream dos = urlConnection.getOutputStream();
			dos.write(iv);
			dos.write(bytes);

			dos.flush();
			dos.close();

			urlConnection.connect();
			// getResponseCode performs the request, and the code is only logged. An HTTP error
			// status surfaces as an IOException from getInputStream, which the outer catch turns
			// into a null result.
			Log.w("BW", "code " + urlConnection.getResponseCode() + " " + log);

			InputStream is = urlConnection.getInputStream();

			// skip the 16-byte IV echoed by the server
			for (i = 0; i < 16; i++) {
				is.read();
			}

			// When a Content-Length is present, the ciphertext is that length minus the 16 skipped
			// bytes, e.g. 64 gives 48.
			contentLength = urlConnection.getContentLength() - 16;
			// a reply with no Content-Length (chunked) is read to its end
			if (urlConnection.getContentLength() < 0) {
				// The remaining body is buffered in memory, so its length is known before the
				// fixed-size array below is allocated.
				ByteArrayOutputStream rest = new ByteArrayOutputStream();
				for (int c = is.read(); c >= 0; c = is.read())
					rest.write(c);
				contentLength = rest.size();
				is = new ByteArrayInputStream(rest.toByteArray());
			}
			bytes = new byte[contentLength];
			int nRead;
			i = 0;
			// read may return fewer bytes than asked, so the loop advances the offset until all
			// bytes arrive or the stream ends.
			while (contentLength != 0) {
				nRead = is.read(bytes, i, contentLength);
				if (nRead <= 0) {
					break;
				}
				contentLength -= nRead;
				i += nRead;
			}

			try {

				SecretKeySpec keySpec = new SecretKeySpec(
						cipherKey.getBytes(), "AES");

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

				// decrypt the reply
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
				b = cipher.doFinal(bytes);

			} catch (InvalidKeyException e) {
				Log.w("BW", "NNN alg mismatch " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				Log.w("BW", "NNN alg mismatch " + e.getMessage());
			} catch (NoSuchPaddingException e) {
				Log.w("BW", "NNN alg mismatch " + e.getMessage());
			} catch (IllegalBlockSizeException e) {
				Log.w("BW", "NNN alg mismatch " + e.getMessage());
			} catch (BadPaddingException e) {
				Log.w("BW", "NNN alg mismatch " + e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				Log.w("BW", "NNN alg mismatch " + e.getMessage());
			}

			bytes = b;

			is = new ByteArrayInputStream(bytes);
			// The decrypted packet's first two bytes choose the byte order in PacketStream's
			// reading constructor.
			return new PacketStream(is);

		} catch (IOException e) {
			Log.w("BW", "transceive", e);
		}
		// Callers treat null as no reply and skip parsing.
		return null;
	}

}
