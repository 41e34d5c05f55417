// Stand-in for the host platform: resource texts. With no arguments the text is returned as given;
// with arguments its String.format placeholders (%1$s...) are filled first, then {0}, {1}...
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = String.format(text, args);
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
