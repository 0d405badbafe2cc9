/*
 * Shows an undecorated splash window that keeps a local application jar in step with a server
 * manifest and then launches that jar in a separate JVM. The constructor picks a per-OS install
 * folder and starts a Request for the manifest, whose callback runs checkManifiest on the request
 * thread. If the manifest's version value equals the MD5 of the local jar, the jar starts at once.
 * Otherwise updatethread downloads it to a .part file, checks its MD5 against that version, moves
 * it into place, saves the manifest and launches it. Failure paths end in mensaje, which starts an
 * existing jar if present and then exits.
 */
package torlenor;

import torlenor.oscgre.brain.core.ConfigServer;
import torlenor.oscgre.brain.core.Request;
import torlenor.oscgre.brain.core.RequestEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SplashView extends javax.swing.JFrame {

    /**
     * Starts as the bare jar file name; the constructor turns it into the full local path and
     * keeps the bare name in nameApp.
     */
    String URL_APP = "BMIQuoteFCR2018.jar";
    /**
     * Path of the manifest relative to ConfigServer.SERVER_DOMAIN; Request builds the full address
     * from it.
     */
    String manifiest = "manifiestFCR2018.txt";
    /**
     * Full download address of the jar, used directly rather than built from ConfigServer.
     */
    String URL_DOWNLOAD = "http://downloads.acme-life.example/BMIQuote/BMIQuoteFCR2018.jar";
    /**
     * Raw manifest text from the server, or null when the fetch failed; saveManifiest writes out
     * this same text.
     */
    String Actual_manifiest;
    /**
     * The manifest's version field, which is compared with MD5 hex digests of the jar rather than
     * read as a release number.
     */
    String Actual_version;
    String manifiest_PATH = "manifiestFCR2018.txt";
    String folder = "BMI";
    /**
     * Working directory for launched jars; the constructor sets it equal to folder.
     */
    String directory = "";
    String nameApp = "";
    /**
     * The java binary of the running JVM, so the child process runs on the same Java installation.
     */
    String javaloc = "";

    public SplashView() {
        initComponents();
        String osv = System.getProperty("os.name");

        // Non-Windows installs go under the user's home directory and Windows uses a fixed drive
        // path; both end with a separator so file names can be appended directly.
        if (!osv.startsWith("Windows")) {
            folder = System.getProperty("user.home") + "/BMI/";
        } else {
            folder = "C:\\BMI Companies\\Life Illustrator\\";
        }
        directory = folder;
        nameApp = URL_APP;
        URL_APP = folder + URL_APP;
        manifiest_PATH = folder + manifiest_PATH;
        // Publishes the local manifest path in shared static state.
        ConfigServer.Manifiest_Path = manifiest_PATH;
        javaloc = Paths.get(System.getProperty("java.home") + "/bin/java").toString();
        setLocationRelativeTo(null);
        // The fetch starts only after every path is set, because its callback reads them.
        loadRemoteManifiest();
    }

    /**
     * Decides between launching and updating. getHash returns an empty string when the local jar
     * is missing, so a missing jar never matches and always leads to a download. Manifest text
     * that is not valid JSON, or that has no version field, goes to mensaje.
     */
    private void checkManifiest() {
        String checksum = getHash();
        try {
            if (Actual_manifiest != null) {
                JSONObject actual_m = new JSONObject(Actual_manifiest);
                Actual_version = actual_m.getString("version");

                if (!Actual_version.equals(checksum)) {
                    new Thread(updatethread).start();
                    System.out.println("Actualizando una nueva version=>" + checksum);

                } else {
                    hide();
                    try {
                        // nameApp is a relative name, so the working directory set on the next
                        // line is what makes it resolve to the installed jar.
                        ProcessBuilder pb = new ProcessBuilder(javaloc, "-jar", nameApp);
                        pb.directory(new File(directory));
                        pb.start();
                        // Exiting right after start leaves only the child JVM running; the exit
                        // code is -1 even when the launch succeeded.
                        System.exit(-1);
                    } catch (IOException e) {
                        javax.swing.JOptionPane.showMessageDialog(null, "Error 101 please try again", "", javax.swing.JOptionPane.WARNING_MESSAGE);
                        System.exit(-1);
                    }
                }
            } else {
                // No manifest was fetched, so Actual_version is still null; the download runs, but
                // its checksum comparison cannot match, so this path ends in mensaje.
                new Thread(updatethread).start();
            }
        } catch (JSONException e) {
            mensaje();
        }
    }

    /**
     * Writes the fetched manifest text to the local manifest path; write errors are ignored and do
     * not stop the launch.
     */
    private void saveManifiest() {
        try {
            PrintWriter writer = new PrintWriter(manifiest_PATH, "UTF-8");
            writer.println(Actual_manifiest);
            writer.close();
        } catch (IOException e) {
        }
    }

    /**
     * Both outcomes call checkManifiest on the request thread; on failure Actual_manifiest stays
     * null, and checkManifiest treats that as needing an update.
     */
    private void loadRemoteManifiest() {

        Request rq = new Request(manifiest);
        rq.setRequestListener(new RequestEventListener() {
            @Override
            public void onValidResult(String result) {
                Actual_manifiest = result;
                checkManifiest();
            }

            @Override
            public void onInvalidResult(String msgError) {
                checkManifiest();
            }
        });
        rq.start();
    }

    /**
     * Creates only the last directory level and ignores failure, so callers must create parent
     * directories first.
     */
    public void createDir(String path) {
        File fl;
        fl = new File(path);
        if (!fl.exists()) {
            try {
                fl.mkdir();
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Runs on its own thread to download and install the jar, then hands the launch to the Swing
     * event thread.
     */
    Runnable updatethread = new Runnable() {
        public void run() {

            File proyDir = new File(folder);
            String paretDir = proyDir.getParent();

            // The parent is created first because createDir makes only one level.
            createDir(paretDir);
            createDir(folder);
            try {
                // Downloads into a side file so the installed jar stays intact until the new one
                // is verified.
                String fileName = URL_APP + ".part";

                URL url = new URL(URL_DOWNLOAD);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

                long completeFileSize = httpConnection.getContentLength();
                java.io.BufferedInputStream in = new java.io.BufferedInputStream(httpConnection.getInputStream());
                java.io.FileOutputStream fos = new java.io.FileOutputStream(fileName);
                java.io.BufferedOutputStream bout = new java.io.BufferedOutputStream(fos, 1024);

                byte[] data = new byte[1024];
                long downloadedFileSize = 0;
                int x = 0;

                while ((x = in.read(data, 0, 1024)) >= 0) {

                    downloadedFileSize += x;

                    // calculate progress
                    final int currentProgress = (int) ((((double) downloadedFileSize) / completeFileSize) * 100d);

                    // Progress updates are queued to the Swing event thread because this loop runs
                    // on a worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // update progress bar
                            jProgressBar1.setValue(currentProgress);
                        }
                    });

                    bout.write(data, 0, x);
                }
                bout.close();
                in.close();
                // The digest of the downloaded bytes must equal the manifest's version; if it does
                // not, the part file is deleted and the error path is taken.
                if (!DigestUtils.md5Hex(Files.readAllBytes(Paths.get(fileName))).equals(Actual_version)) {
                    new File(fileName).delete();
                    throw new IOException("checksum");
                }
                // The old jar is replaced only after the new one has passed the checksum check.
                Files.move(Paths.get(fileName), Paths.get(URL_APP), StandardCopyOption.REPLACE_EXISTING);
            } catch (FileNotFoundException e) {
                System.out.println("ERROR DE DESCARGA FileNotFoundException" + e.getMessage());
                // mensaje exits the JVM, so after any download error the launch block below is
                // never reached.
                mensaje();

            } catch (IOException e) {
                System.out.println("ERROR DE DESCARGA 2 IOException");
                mensaje();

            }

            // Reached only after a verified install: it saves the manifest, launches the new jar
            // and exits.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    hide();
                    saveManifiest();
                    try {
                        ProcessBuilder pb = new ProcessBuilder(javaloc, "-jar", nameApp);
                        pb.directory(new File(directory));
                        pb.start();
                        System.exit(-1);
                    } catch (IOException e) {
                        javax.swing.JOptionPane.showMessageDialog(null, "Error 101 please try again", "", javax.swing.JOptionPane.WARNING_MESSAGE);
                        System.exit(-1);
                    }
                }
            });
        }
    };

    /**
     * Fallback after errors: starts the installed jar if the file exists, otherwise shows an error
     * dialog, and exits in every case.
     */
    public void mensaje() {
        File fl = new File(URL_APP);
        if (fl.exists()) {
            try {
                ProcessBuilder pb2 = new ProcessBuilder(javaloc, "-jar", nameApp);
                pb2.directory(new File(directory));
                pb2.start();
            } catch (IOException e) {
                javax.swing.JOptionPane.showMessageDialog(null, "Error 101 please try again", "", javax.swing.JOptionPane.WARNING_MESSAGE);
            }
        } else {
            javax.swing.JOptionPane.showOptionDialog(null, "Error 101 please try again", "", javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE, null, null, null);

        }
        System.exit(-1);

    }

    /**
     * Returns the MD5 hex digest of the local jar, or an empty string if the file cannot be read.
     */
    public String getHash() {
        String md5 = "";
        try (FileInputStream fis = new FileInputStream(new File(URL_APP))) {
            md5 = DigestUtils.md5Hex(fis);
        } catch (IOException e) {

        }

        return md5;
    }

    /**
     * Copies a URL to a file in reads of up to 1024 bytes. It adds 5 to the progress bar for every
     * read whatever its size, so 20 reads fill the default 0 to 100 range, and then it hides the
     * window.
     */
    public void saveFile(URL url, String file) throws IOException {
        InputStream in = url.openStream();
        FileOutputStream fos = new FileOutputStream(new File(file));

        System.out.println("reading file...");

        int length = -1;
        byte[] buffer = new byte[1024];// buffer for portion of data from
        // connection
        while ((length = in.read(buffer)) > -1) {
            fos.write(buffer, 0, length);
            System.out.println(length);
            jProgressBar1.setValue(jProgressBar1.getValue() + 5);
        }
        fos.close();
        in.close();
        hide();
    }

    /**
     * Builds a fixed 550x320 absolute layout; components added earlier are painted on top, so the
     * progress bar and labels sit over the splash images added last.
     */
    @SuppressWarnings("unchecked")
                            // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        imgSplash = new javax.swing.JLabel();
        imgSplash1 = new javax.swing.JLabel();

        // Closing the window ends the whole program, including any download still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setUndecorated(true);
        setPreferredSize(new java.awt.Dimension(550, 320));
        setResizable(false);
        setSize(new java.awt.Dimension(550, 320));
        getContentPane().setLayout(null);
        getContentPane().add(jProgressBar1);
        jProgressBar1.setBounds(230, 200, 310, 12);

        jLabel2.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        jLabel2.setForeground(new java.awt.Color(153, 153, 153));
        jLabel2.setText("100 Example Blvd. Springfield, State 00000, USA");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(230, 270, 310, 13);

        jLabel1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        jLabel1.setForeground(new java.awt.Color(153, 153, 153));
        jLabel1.setText("Acme Life Illustrator is a product for Agents register in Acme Agent Site.");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(230, 230, 310, 13);

        jLabel3.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        jLabel3.setForeground(new java.awt.Color(153, 153, 153));
        jLabel3.setText("+1 (555) 010-0199 | support@acme-life.example");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(230, 290, 310, 13);

        jLabel4.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        jLabel4.setForeground(new java.awt.Color(153, 153, 153));
        jLabel4.setText("Acme Holdings, Inc. | http://www.acme-life.example");
        getContentPane().add(jLabel4);
        jLabel4.setBounds(230, 250, 310, 13);

        jLabel5.setFont(new java.awt.Font("Bodoni MT Black", java.awt.Font.BOLD, 48));
        jLabel5.setForeground(new java.awt.Color(0, 51, 153));
        jLabel5.setText("Life");
        getContentPane().add(jLabel5);
        jLabel5.setBounds(240, 150, 110, 58);

        jLabel6.setFont(new java.awt.Font("Arial", java.awt.Font.ITALIC, 42)); // NOI18N
        jLabel6.setForeground(new java.awt.Color(153, 153, 153));
        jLabel6.setText("Illustrator");
        getContentPane().add(jLabel6);
        jLabel6.setBounds(350, 150, 190, 58);

        imgSplash.setIcon(new javax.swing.ImageIcon(getClass().getResource("/torlenor/images/splash.png"))); // NOI18N
        getContentPane().add(imgSplash);
        imgSplash.setBounds(0, 0, 550, 321);

        imgSplash1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/torlenor/images/splash.png"))); // NOI18N
        getContentPane().add(imgSplash1);
        imgSplash1.setBounds(0, 0, 551, 321);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Nimbus is used when installed; otherwise the default look and feel stays and any
            // failure is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(torlenor.SplashView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(torlenor.SplashView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(torlenor.SplashView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(torlenor.SplashView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Created on the event thread, and the constructor itself starts the manifest
                // request.
                new SplashView().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel imgSplash;
    private javax.swing.JLabel imgSplash1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    /**
     * Shows download progress in its default 0 to 100 range.
     */
    private javax.swing.JProgressBar jProgressBar1;

// End of variables declaration//GEN-END:variables
}
