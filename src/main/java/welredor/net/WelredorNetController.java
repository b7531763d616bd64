/*
 * Shows the error screen: WelredorNet.start copies the two exceptions into the public fields after
 * the FXML is loaded and then calls gooo, which fills the text areas from them. A non-null
 * proxyException also shows the exit button and picks one of two help texts, depending on whether
 * Welredor.jar is in the working directory. The class also holds a private copy of the start
 * sequence from StartDummy that reads Welredor.jar from the working directory instead of the user
 * folder.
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
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

/**
 *
 * Here is the GUI stuff
 *
 */
public class WelredorNetController implements Initializable {



  /**
   * These four fields are injected by FXMLLoader from WelredorNet.fxml and are null until that
   * load has run, so gooo and startIt must only be called afterwards.
   */
  @FXML private Button proxyErrorButton;
  @FXML private TextArea errorMessage;
  @FXML private Node rootNode;
  @FXML private TextArea message;

  /**
   * Whatever else is on screen, pressing the button ends the whole JVM with exit status -1.
   */
  @FXML private void handleProxyErrorButtonAction(ActionEvent event) {
      System.exit(-1);
  }

  /**
   * Filled from StartDummy by WelredorNet.start; gooo only reads them.
   */
  public MyException proxyException = null;
  public MyException startException = null;

  /**
   * Each non-null exception is turned into text with one stack frame per line, so two frames a and
   * b give "a\nb\n". When both are set, the download trace is written second and replaces the
   * start trace in errorMessage.
   */
  public void gooo()
  {
     if (startException != null)
       {
        String st = "";
        StackTraceElement[] elems = startException.getStackTrace();
        for(int i = 0; i<elems.length; i++)
        {
          StackTraceElement elem = elems[i];
          st+=elem.toString()+"\n";
        }
        errorMessage.setText(st);
       }

     if (proxyException != null)
     {
       // The exit button appears only for a download failure, not for a start failure.
       proxyErrorButton.setVisible(true);

        String st = "";
        StackTraceElement[] elems = proxyException.getStackTrace();
        for(int i = 0; i<elems.length; i++)
        {
          StackTraceElement elem = elems[i];
          st+=elem.toString()+"\n";
        }
        errorMessage.setText(st);


        // This relative path is resolved against the working directory, not the .dietistnet
        // folder, so the choice of text depends on where the program was started from.
        File file = new File("Welredor.jar");
        String lf = System.getProperty("line.separator");
        if (file.exists())
        {
         // Works when grabbing indirectly (Welredor.jar)
         String text = "Welredor Net can not connect to the server."+lf+
                 "Check if you can reach web pages whith your browser (Internet Explorer, Safari, Chrome, Firefox etc)."+lf+lf+
                 "If you can reach webpages whith your browser then the Welredor Net server are down. Please try to start the program later and check http://www.vendor.example for status messages."+lf+lf+
                 "If You have any questions, please give me a call or drop me an email!"+lf+
                 "Mail: support@vendor.example"+lf+
                 "Phone: +46(0)700 000 000"+lf+
                 "Regards,"+lf+
                 "Erik Exempel";
        // Made read-only so the user can select and copy the text but not change it.
        message.setText(text);
        message.setEditable(false);
        }
        else
        {
          // Works when grabbing directly (Welredor Net)
         String text = "Welredor Net can not connect to the server."+lf+
                 "Check if you can reach web pages whith your browser (Internet Explorer, Safari, Chrome, Firefox etc)."+lf+lf+
                 "If you can reach webpages whith your browser then you have to start Welredor Net in an alternative way. This is because the program can not find a way through the network setup. You can read about this problem on Example Vendor's web page at http://www.vendor.example."+lf+lf+
                 "If You have any questions, please give me a call or drop me an email!"+lf+
                 "Mail: support@vendor.example"+lf+
                 "Phone: +46(0)700 000 000"+lf+
                 "Regards,"+lf+
                 "Erik Exempel";
        message.setText(text);
        message.setEditable(false);
        }

     }
  }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Same order as StartDummy.startIt, download first and start only if it succeeded, but a
     * download failure also shows the exit button, which needs the injected fields.
     */
    private void startIt()
    {
     boolean go = true;
     try {
         downLoadProgramFiles();
     } catch (MyException ex)
     {
         proxyErrorButton.setVisible(true);
         proxyException = ex;
         go = false;
     }

      if (go)
      {
          try {
            startProgram();
          } catch (Exception ex)
          {
           MyException mex = new MyException();
           mex.setStackTrace(ex.getStackTrace());
           startException = mex;
          }

      }
    }

    /**
     * Differs from StartDummy.startProgram only in the jar location: Welredor.jar is taken from
     * the working directory.
     */
    private void startProgram() throws MyException {



        Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream("welredorType.properties")) {
                prop.load(in);
                Enumeration e = prop.keys();

                while (e.hasMoreElements()) {
                    String key = (String)e.nextElement();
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
           File f = new File("Welredor.jar");
           cl = new URLClassLoader(new URL[]{f.toURI().toURL()}, null);
           // With the null parent loader above, the class must be found in that jar; any failure
           // here is rethrown as MyException carrying the original stack trace.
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
                   main.invoke(clazz, new Object[]{new String[]{"Param1", "Param2"}});
               } catch (Throwable e) {
                   MyException mex = new MyException();
                   mex.setStackTrace(e.getStackTrace());
                   // For an exception thrown inside main, the caught Throwable is the reflective
                   // wrapper, so the stored stack trace is the wrapper's own.
                   startException = mex;
               }
           }
       });

       th.setContextClassLoader(cl);
       th.start();

       try {
           // The calling thread waits here until the program's main returns.
           th.join();
       } catch (InterruptedException ex) {
           MyException mex = new MyException();
           mex.setStackTrace(ex.getStackTrace());
       }
    }



    private void downLoadProgramFiles() throws MyException {
    }
    
}
