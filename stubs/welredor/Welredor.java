/*
 * Stand-in for the Welredor program, which the download server serves as
 * Welredor.jar and which cannot be had here. It prints one line naming its
 * arguments and the welredorType system property, and returns.
 */
package welredor;

public class Welredor {

    public static void main(String[] args) {
        System.out.println("Welredor started with " + String.join(" ", args)
                + ", welredorType=" + System.getProperty("welredorType"));
    }
}
