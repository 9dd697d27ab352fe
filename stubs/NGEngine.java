// Stand-in for the 3D engine that the player loads by name: a stripe a content file, a square a click.
import java.awt.Event;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Vector;

public class NGEngine implements NGInterface {

	private WFPlayer player;
	private int[] pixels;
	private int w;
	private int h;

	public void start(Vector vdContent, int iStageW, int iStageH, URL urlCodeBase, WFPlayer who, boolean bGoogleBar) {
		player = who;
		w = iStageW;
		h = iStageH;
		pixels = new int[w * h];
		int n = vdContent.size();
		for (int i = 0; i < n; i++) {
			byte[] data = (byte[]) vdContent.elementAt(i);
			int rgb = data.length < 3 ? 0 : (data[0] & 255) << 16 | (data[1] & 255) << 8 | data[2] & 255;
			for (int p = i * h / n * w; p < (i + 1) * h / n * w; p++) {
				pixels[p] = rgb;
			}
		}
		System.out.println("NGEngine: " + n + " files from " + urlCodeBase);
		player.setScene(new int[][] {pixels}, w, h);
		Vector all = new Vector();
		all.addElement(new Rectangle(0, 0, w, h));
		player.updateScene(all);
		player.setP(100);
		player.showTxt(n + " files");
	}

	public void stop() {
		System.out.println("NGEngine: stopped");
	}

	public void send(String sName, String sMessage) {
		player.showTxt(sName + ": " + sMessage);
		System.out.println("NGEngine: " + sName + ": " + sMessage);
	}

	public void he(Event e) {
		System.out.println("NGEngine: event " + e.id + " at " + e.x + "," + e.y + " key " + e.key);
		if (e.id == Event.MOUSE_DOWN) {
			Rectangle square = new Rectangle(Math.max(0, Math.min(e.x - 4, w - 8)), Math.max(0, Math.min(e.y - 4, h - 8)), 8, 8);
			for (int y = square.y; y < square.y + 8; y++) {
				for (int x = square.x; x < square.x + 8; x++) {
					pixels[y * w + x] = 0xffffff;
				}
			}
			Vector changed = new Vector();
			changed.addElement(square);
			player.updateScene(changed);
		} else if (e.id == Event.KEY_PRESS) {
			player.showTxt("key " + (char) e.key);
		}
	}
}
