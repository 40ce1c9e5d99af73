/*
 * Runs the game from a JAD that sets SiteURL and checks the two rows it adds, then what Visit site
 * does when the phone's platform request fails and when it succeeds; t1 to t3 run in name order on
 * one phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The main menu's item for the SiteURL property. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiteUrlTest {
    static final String SITE = "http://localhost/game";

    @Test
    public void t1_theItemIsListedBeforeExit() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // A minimal JAD naming GameMidlet with SiteURL set; Phone.start hands it over with
        // --propertiesjad.
        out.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\nSiteURL: " + SITE + "\n");
        out.close();
        Phone.start("--propertiesjad", jad.getPath());
        Phone.toMainMenu(54);
        assertEquals("New game, Full version, Visit site, Select level, Options, Help, About, Exit", Phone.menu());
    }

    @Test
    public void t2_aPhoneThatCannotOpenItShowsTheAddress() throws Exception {
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // A proxy in front of the emulator throws ConnectionNotFoundException for platformRequest
        // and passes every other call to the real one.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MicroEmulator.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("platformRequest")) {
                    throw new ConnectionNotFoundException();
                }
                return method.invoke(phone, args);
            }
        }));
        Phone.choose("Visit site");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return GameScreen.showingHelp && MenuUi.textChars != null;
            }
        });
        // On that failure the game shows the address in braces after Please visit:.
        assertEquals("Please visit:{" + SITE + "}", new String(MenuUi.textChars));
        // The real emulator is put back so t3's request goes through.
        MIDletBridge.setMicroEmulator(phone);
        Phone.press(53);
        Phone.waitForMenu();
    }

    @Test
    public void t3_aPhoneThatOpensItEndsTheGame() throws Exception {
        Phone.choose("Visit site");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet;
            }
        });
        // The game's running flag is off once the MIDlet is gone.
        assertTrue(!GameScreen.running);
    }
}
