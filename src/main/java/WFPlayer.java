/*
 * Host services the engine receives as its `who` argument: component access, page navigation,
 * applet parameters, status text, image loading and creation, pixel-scene setup and updates,
 * progress and the popup menu.
 */
import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.net.URL;
import java.util.Vector;

public interface WFPlayer {
		Container getCmp();

		void showDocument(URL url, String target);

		String getParameter(String name);

		void showTxt(String text);

		void show(Image img);

		Image getImage(URL url);

		void setScene(int vnData[][], int iStageW, int iStageH);

		void updateScene(Vector vndtData);

		void setP(int percent);

		void showStatus(String s);

		Image createImage(int w, int h);

		URL getDocumentBase();

		PopupMenu getPopup();
}
