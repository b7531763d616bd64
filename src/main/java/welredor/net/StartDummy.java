/*
 * Runs the download step and, if it succeeds, loads Welredor.jar from the user's .dietistnet
 * folder in its own class loader and runs its main method on a new thread, waiting for it to end.
 * Failures are not thrown to the caller; they are kept in proxyException (download) and
 * startException (loading or running), which WelredorNet.start later hands to the controller.
 * startIt is meant to be called once, after construction.
 */
package welredor.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;

/**
 *
 * Downloads the program files
 * and starts the program.
 */
public class StartDummy {


    /**
     * Stays null unless the download step fails; only then is startProgram skipped.
     */
    MyException proxyException = null;
    /**
     * Set when loading the class, finding main or running main fails; null means the program ran
     * and returned.
     */
    MyException startException = null;

    WelredorNet dnet = null;



    StartDummy(WelredorNet aThis) {
        dnet = aThis;
        // The helper is kept in the field declared further down and is used both for downloading
        // and for building the jar path.
        proxyAndDownLoadHelper = new ProxyAndDownLoadHelper(dnet);
    }

    public void startIt() {
        boolean go = true;
        try {
            downLoadProgramFiles();
        } catch (MyException ex) {
            proxyException = ex;
            go = false;
        }

        if (go) {
            try {
                startProgram();

            } catch (Exception ex) {
                MyException mex = new MyException();
                mex.setStackTrace(ex.getStackTrace());
                startException = mex;
            }

        }
    }

    private void startProgram() throws MyException {



        Properties prop = new Properties();
        // Every entry in this file, read from the working directory, becomes a system property
        // before the program loads; a missing or unreadable file is ignored and the start goes on.
        try (FileInputStream in = new FileInputStream("welredorType.properties")) {
            prop.load(in);
            Enumeration e = prop.keys();

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = prop.getProperty(key);
                System.setProperty(key, value);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }


        ClassLoader cl;
        final Class<?> clazz;
        final Method main;


        try {

            String fileName = proxyAndDownLoadHelper.addUserHomePatch("Welredor.jar");
            File f = new File(fileName);
            // A null parent means the loader does not look in this launcher's class path, so
            // welredor.Welredor and its classes must come from the jar or the bootstrap classes.
            cl = new URLClassLoader(new URL[]{f.toURI().toURL()}, null);
            clazz = cl.loadClass("welredor.Welredor");
            main = clazz.getMethod("main", String[].class);
        } catch (Exception ex) {
            MyException mex = new MyException();
            mex.setStackTrace(ex.getStackTrace());
            throw mex;
        }

        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The two fixed strings become the program's argument array; clazz as the
                    // receiver is ignored because main is static.
                    main.invoke(clazz, new Object[]{new String[]{"Param1", "Param2"}});
                } catch (Throwable e) {
                    MyException mex = new MyException();
                    mex.setStackTrace(e.getStackTrace());
                    startException = mex;
                }
            }
        });

        // Lets the program's code that asks the thread's context class loader for classes or
        // resources find them in the downloaded jar.
        th.setContextClassLoader(cl);
        th.start();

        try {
            // Blocks init until the program's main returns, so the exceptions are final before
            // start reads them.
            th.join();
        } catch (InterruptedException ex) {
            MyException mex = new MyException();
            mex.setStackTrace(ex.getStackTrace());
        }
    }
    ProxyAndDownLoadHelper proxyAndDownLoadHelper;

    private void downLoadProgramFiles() throws MyException {

        proxyAndDownLoadHelper.downLoadWelredorNetJars();
    }
}
