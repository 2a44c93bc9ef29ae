/*
 * Makes the blank placeholders of the apps' art, which is not in the repository: each line of a file
 * <module project>/placeholders.txt names a file, relative to this folder, that the build makes when it is
 * missing. A PNG is blank, NNN x NNN pixels for a name ending in "-NNN.png", else 64 x 64; an MP4 is the
 * smallest valid file (a file type box and an empty movie box). Run by the build:
 * java MakePlaceholders.java <this folder>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MakePlaceholders {

	private static final Pattern SIZE = Pattern.compile("-(\\d+)\\.png$");

	public static void main(String[] args) throws IOException {
		File base = new File(args[0]);
		File[] lists = base.listFiles(f -> new File(f, "placeholders.txt").isFile());
		for (File project : lists) {
			for (String line : Files.readAllLines(new File(project, "placeholders.txt").toPath())) {
				String path = line.trim();
				File file = new File(base, path);
				if (path.isEmpty() || path.startsWith("#") || file.isFile()) {
					continue;
				}
				file.getParentFile().mkdirs();
				if (path.endsWith(".png")) {
					Matcher m = SIZE.matcher(path);
					int size = m.find() ? Integer.parseInt(m.group(1)) : 64;
					ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
				} else if (path.endsWith(".mp4")) {
					Files.write(file.toPath(), mp4());
				} else {
					throw new IOException("No placeholder for " + path);
				}
			}
		}
	}

	private static byte[] mp4() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// ftyp: major brand isom, minor version 512, compatible brands isom and mp41
		data.writeInt(24);
		data.writeBytes("ftypisom");
		data.writeInt(512);
		data.writeBytes("isommp41");
		// moov holding an mvhd (version 0): times 0, timescale 1000, duration 0, rate 1.0, volume 1.0,
		// the unity matrix and the next track ID 1
		data.writeInt(8 + 108);
		data.writeBytes("moov");
		data.writeInt(108);
		data.writeBytes("mvhd");
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(1000);
		data.writeInt(0);
		data.writeInt(0x00010000);
		data.writeShort(0x0100);
		data.write(new byte[10]);
		for (int value : new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 }) {
			data.writeInt(value);
		}
		data.write(new byte[24]);
		data.writeInt(1);
		return out.toByteArray();
	}
}
