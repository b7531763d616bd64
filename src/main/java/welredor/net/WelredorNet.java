package welredor.net;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 *
 * This is the main class that starts all the program stuff.
 * 
 */
public class WelredorNet  extends Application  {


    StartDummy sd = null;

    /**
     * Starts by calling fireNotification().
     * Then downloads and starts the program, handled by StartDummy.
     */
    @Override
    public void init()
    {
        fireNotification();
        System.setProperty("jnlp.nativebundle", "win_ver1");

        System.getProperty("sun.java2d.dpiaware");

          sd = new StartDummy(this);
          sd.startIt();
    }


    /**
     * Open the GUI and call gooo
     *
     * @param stage the information screen that replaces the preloader
     */
    @Override
    public void start(Stage stage) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("WelredorNet.fxml"));
        try {
             Scene scene = new Scene(fxmlLoader.<Parent>load());
             stage.setScene(scene);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        WelredorNetController controller = fxmlLoader.getController();

        controller.proxyException = sd.proxyException;
        controller.startException = sd.startException;

        controller.gooo();


        if ( (controller.proxyException != null) ||
             (controller.startException != null)
           )
         {
            // We have someting to report
            // so Launch the screen
           stage.show();
         }

    }

    /**
     * Fallback entry point that launches the JavaFX application.
     *
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Sends a BEFORE_LOAD state change notification to the preloader.
     * 
     */
    void fireNotification()
    {
      javafx.application.Preloader.StateChangeNotification evt =
              new javafx.application.Preloader.StateChangeNotification(
              javafx.application.Preloader.StateChangeNotification.Type.BEFORE_LOAD,
              this);
          notifyPreloader(evt);
    }
}
