// Stand-in for the app's picture, audio and lyric hosts: plain media made in code. A picture is a
// small PNG of one solid colour (the colour follows the address, so two pictures tell apart); audio
// is a WAV of 16-bit mono PCM, a few seconds of a tone (the song's length when the address names a
// seeded song); a lyric is the LRC (or word-timed LRCX) text of a seeded song, its lines spread
// over the song's length.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Placeholders {

	public static final int RATE = 22050;

	/** A placeholder for a request no route answers, by its kind; null when it is none of them. */
	static ApiServer.Media forRequest(ApiServer server, ApiServer.Req req) throws IOException {
		String path = req.path.toLowerCase();
		String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.') + 1) : "";
		JSONObject song = songFor(server.store, req);
		if (ext.matches("png|jpe?g|gif|webp|bmp")) {
			return png(req.host + req.path + req.query);
		}
		if (ext.matches("wav|mp3|m4a|aac|amr|ogg")) {
			return wav(song != null ? song.optInt("duration", 4) : 4, song != null ? song.optString("id") : req.path);
		}
		if (ext.matches("lrc|krc")) {
			return song == null ? null : lrc(song);
		}
		if (ext.equals("lrcx")) {
			return song == null ? null : lrcx(song);
		}
		if (req.method.equals("GET") && req.host.matches("(pic|fcpic|userheadcdn|cdn\\d*)\\..*")) {
			return png(req.host + req.path + req.query);
		}
		return null;
	}

	/** The seeded song that the address names: by an "id" parameter or the file's base name. */
	static JSONObject songFor(Store store, ApiServer.Req req) {
		String id = req.param("id");
		if (id == null) {
			String file = req.path.substring(req.path.lastIndexOf('/') + 1);
			id = file.indexOf('.') > 0 ? file.substring(0, file.indexOf('.')) : file;
		}
		return Store.find(store.songs, "id", id);
	}

	public static ApiServer.Media png(String key) throws IOException {
		int h = key.hashCode();
		// a mid-bright colour, so dark and light text both read on it
		int rgb = (0x40 + ((h >> 16) & 0x7f)) << 16 | (0x40 + ((h >> 8) & 0x7f)) << 8 | (0x40 + (h & 0x7f));
		return new ApiServer.Media("image/png", png(rgb, 96, 96));
	}

	public static byte[] png(int rgb, int width, int height) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < height; y++) {
			z.write(0); // filter: none
			for (int x = 0; x < width; x++) {
				z.write(rgb >> 16 & 0xff);
				z.write(rgb >> 8 & 0xff);
				z.write(rgb & 0xff);
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(width);
		d.writeInt(height);
		d.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("ISO-8859-1");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** seconds of a tone whose pitch follows the key, as a 16-bit mono WAV file. */
	public static ApiServer.Media wav(int seconds, String key) {
		int frames = RATE * Math.max(1, seconds);
		double freq = 220 + Math.abs(key.hashCode() % 440);
		byte[] out = new byte[44 + frames * 2];
		header(out, frames * 2);
		for (int i = 0; i < frames; i++) {
			short s = (short) (Math.sin(2 * Math.PI * freq * i / RATE) * 8000);
			out[44 + 2 * i] = (byte) s;
			out[45 + 2 * i] = (byte) (s >> 8);
		}
		return new ApiServer.Media("audio/wav", out);
	}

	private static void header(byte[] b, int dataLength) {
		put(b, 0, "RIFF");
		le(b, 4, 36 + dataLength, 4);
		put(b, 8, "WAVEfmt ");
		le(b, 16, 16, 4);
		le(b, 20, 1, 2); // PCM
		le(b, 22, 1, 2); // mono
		le(b, 24, RATE, 4);
		le(b, 28, RATE * 2, 4);
		le(b, 32, 2, 2);
		le(b, 34, 16, 2);
		put(b, 36, "data");
		le(b, 40, dataLength, 4);
	}

	private static void put(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void le(byte[] b, int at, int value, int n) {
		for (int i = 0; i < n; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * The same lines as word-timed LRCX: a [kuwo:013] key line (octal 013, keys 1 and 1), then each
	 * line's start and, per character, "<a,b>" with a = start + span and b = start - span (ms from
	 * the line's start), the form Parser reads from a lyric text.
	 */
	public static ApiServer.Media lrcx(JSONObject song) throws IOException {
		JSONArray lines = song.optJSONArray("lyric");
		int n = lines == null ? 0 : lines.length();
		int step = n == 0 ? 0 : song.optInt("duration", 4) * 1000 / n;
		StringBuilder sb = new StringBuilder("[kuwo:013]\n");
		for (int i = 0; i < n; i++) {
			int ms = i * step;
			sb.append(String.format("[%02d:%02d.%03d]", ms / 60000, ms / 1000 % 60, ms % 1000));
			String line = lines.optString(i);
			int span = line.length() == 0 ? 0 : step / line.length();
			for (int c = 0; c < line.length(); c++) {
				sb.append('<').append(c * span + span).append(',').append(c * span - span).append('>').append(line.charAt(c));
			}
			sb.append('\n');
		}
		return new ApiServer.Media("text/plain; charset=utf-8", sb.toString().getBytes("UTF-8"));
	}

	/** The song's "lyric" lines as LRC, one every duration / lines seconds. */
	public static ApiServer.Media lrc(JSONObject song) throws IOException {
		JSONArray lines = song.optJSONArray("lyric");
		int n = lines == null ? 0 : lines.length();
		double step = n == 0 ? 0 : song.optInt("duration", 4) / (double) n;
		StringBuilder sb = new StringBuilder();
		sb.append("[ti:").append(song.optString("name")).append("]\n");
		sb.append("[ar:").append(song.optString("singer")).append("]\n");
		for (int i = 0; i < n; i++) {
			int cs = (int) Math.round(i * step * 100);
			sb.append(String.format("[%02d:%02d.%02d]", cs / 6000, cs / 100 % 60, cs % 100));
			sb.append(lines.optString(i)).append('\n');
		}
		return new ApiServer.Media("text/plain; charset=utf-8", sb.toString().getBytes("UTF-8"));
	}
}
