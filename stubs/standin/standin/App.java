// Stand-in for the app that the launcher installs and starts (another program):
// appends a line to started.log in its working folder, so that a run shows it was started.
package standin;

import java.io.FileWriter;
import java.io.IOException;

public class App {

    public static void main(String[] args) throws IOException {
        FileWriter log = new FileWriter("started.log", true);
        log.write("started " + new java.util.Date() + "\n");
        log.close();
    }
}
