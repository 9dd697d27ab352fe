// Stand-in for the browser's JavaScript window: prints what the page would run and returns null.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		String list = Arrays.toString(args);
		System.out.println(name + "(" + list.substring(1, list.length() - 1) + ")");
		return null;
	}

	public Object eval(String script) {
		System.out.println(script);
		return null;
	}
}
