import java.awt.Event;
import java.net.URL;
import java.util.Vector;

public interface NGInterface {

	// receives the downloaded data, the stage dimensions and the base url
	public void start(Vector vdContent, int iStageW, int iStageH, URL urlCodeBase, WFPlayer who, boolean bGoogleBar);

	public void stop();

	public void send(String sName, String sMessage);

	public void he(Event e);
}
