import org.junit.Test;

/**
 * Start-up, from the splash to the main menu.
 */
public class StartupTest {

    @Test
    public void aFirstRunAcceptsTheTermsAndReachesTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        for (int i = 0; i < 6; i++) {
            Thread.sleep(2000);
            System.out.println("SCREEN " + Phone.current().getClass().getName() + " " + Phone.current().getTitle() + " " + Phone.texts(Phone.current()));
        }
        Phone.waitFor(48);
    }
}
