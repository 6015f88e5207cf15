/*
 * Runs the compiled plug-in end to end in the ConsoleServer stub, typing console lines and
 * checking the printed replies and the balances that AccountsController reads from the database.
 * The tests share the static server, root and output buffer and only hold in @Order sequence: test
 * 1 installs into a new temporary root, test 2 restarts on it, and later tests build on the
 * players joined, paid and deleted before them. Tests 12 and 13 start on new empty roots.
 */
package tk.galviza.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tk.galviza.core.database.controllers.AccountsController;
import tk.galviza.core.exceptions.PlayerHasNoAccountException;
import tk.galviza.core.exceptions.UserDoesNotExistException;
import tk.galviza.stubs.ConsoleServer;

/**
 * Runs the plug-in in the stand-in server against MariaDB (database galviza, user galviza, password galviza),
 * in order: the installer first, then a restart and the jobs of the players and the operators.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginMainTest {
    /**
     * Shared sink for everything any started server prints; type clears it, so each reply holds
     * only the output of its own line.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Replaced by start, which stops the previous one first so its plug-in is disabled and its web
     * services are shut.
     */
    private static ConsoleServer server;
    private static Path root;

    private static void start(Path serverRoot) throws Exception {
        if (server != null) {
            server.stop();
        }
        root = serverRoot;
        server = new ConsoleServer(root.toFile(), new File("target/classes").toURI().toURL(), new PrintStream(output, true, UTF_8));
    }

    // Types one console line and gives back what the server printed for it
    private static String type(String line) {
        output.reset();
        server.run(line);
        return output.toString(UTF_8);
    }

    // Joins a player and waits until the update check that the join may start has ended
    private static String joinAndAwaitTheUpdateCheck(String name) throws InterruptedException {
        type("join " + name);
        // Each live thread named galviZa update check is joined so its message reaches the buffer;
        // a check that already ended has printed anyway.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("galviZa update check")) {
                thread.join();
            }
        }
        return output.toString(UTF_8);
    }

    private static double balance(String name) throws SQLException {
        // The stub's getPlayer gives null for an offline player, so this only reads the balance of
        // a joined player.
        return AccountsController.getAccountBalance(server.getPlayer(name));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    @Order(1)
    void installerWritesConfigAndCreatesTablesOnce() throws Exception {
        start(Files.createTempDirectory("galviza"));
        String installed = type("/jdynaeconinstaller --dbuser galviza --dbpassword galviza --dbname galviza");
        assertTrue(installed.contains("The installation has been successful!"), installed);
        assertTrue(Files.readString(root.resolve("plugins/galviZa/config.yml")).contains("setup: true"));
        // No row from the cross join shows that both tables exist, though only that at least one
        // of them is empty; a missing table would make the query throw.
        assertFalse(PluginMain.db.prepareStatement("SELECT * FROM accounts, users").executeQuery().next());
        assertTrue(type("/jdynaeconinstaller --dbuser root").contains("The setup has already been ran!"));
    }

    @Test
    @Order(2)
    void enablesWithTheInstalledConfig() throws Exception {
        start(root);
        assertTrue(PluginMain.ENABLED);
        assertEquals("Running galviZa version " + PluginMain.VERSION + "!\n", type("/galviza"));
    }

    @Test
    @Order(3)
    void firstJoinCreatesTheAccountAndAReturnIsWelcomedBack() {
        assertTrue(type("join alice").contains("[alice] Welcome! It seems that you are here for the first time"));
        type("quit alice");
        String back = type("join alice");
        assertTrue(back.contains("[alice] Hi, welcome back!") && !back.contains("first time"), back);
    }

    @Test
    @Order(4)
    void balanceShowsTheStartingBalance() {
        type("join bob");
        assertTrue(type("bob /balance").contains("[bob] You primary account balance is: $ 4000.00"));
    }

    @Test
    @Order(5)
    void payMovesMoneyAndRefusesMoreThanTheBalance() throws Exception {
        assertTrue(type("alice /pay bob 100").contains("[alice] Successfully sent 100 to bob"));
        // After paying 100, alice holds 3900, so 3901 is one more than her balance.
        assertTrue(type("alice /pay bob 3901").contains("Your account balance is lower than the amount"));
        AccountsController.sendMoneyFromTo(server.getPlayer("alice"), server.getPlayer("alice"), 100);
        assertEquals(3900, balance("alice"));
        assertEquals(4100, balance("bob"));
        type("quit bob");
        String toOffline = type("alice /pay bob 100");
        // Bob rejoins before the balance checks because balance() finds only online players.
        type("join bob");
        assertTrue(toOffline.contains("[alice] Successfully sent 100 to bob"), toOffline);
        assertTrue(type("alice /pay nobody 1").contains("That recipient does not seem to exist..."));
        // Worked through: 4000 − 100 − 100 = 3800 for alice and 4000 + 100 + 100 = 4200 for bob;
        // the refused payment, the self-transfer and the unknown recipient move nothing.
        assertEquals(3800, balance("alice"));
        assertEquals(4200, balance("bob"));
    }

    @Test
    @Order(6)
    void econadminHelpIsForOperatorsOnly() {
        assertTrue(type("/econadmin -h").contains("--givemoney -u [username] -a [amount]"));
        assertTrue(type("bob /econadmin -h").contains("You don't have the required permission"));
    }

    @Test
    @Order(7)
    void econadminGivesAndTakesMoney() throws Exception {
        assertTrue(type("/econadmin --givemoney -u bob -a 50").contains("Successfully given 50.0 to player bob!"));
        assertTrue(type("/econadmin --takemoney -u alice -a 25.5").contains("Successfully taken 25.5 from player alice!"));
        // Carried from test 5: bob 4200 + 50 = 4250 and alice 3800 − 25.5 = 3774.5.
        assertEquals(4250, balance("bob"));
        assertEquals(3774.5, balance("alice"));
    }

    @Test
    @Order(8)
    void econadminDeletesAnOnlinePlayersAccount() {
        assertTrue(type("/econadmin --delaccount bob -y").contains("owned by player bob has been deleted!"));
        assertFalse(AccountsController.playerHasAccount(server.getPlayer("bob")));
    }

    @Test
    @Order(9)
    void getUserByUUIDFindsOnlyUsersThatJoined() throws Throwable {
        assertNotNull(AccountsController.getUserByUUID(server.getPlayer("alice").getUniqueId().toString()));
        assertThrows(UserDoesNotExistException.class, () -> AccountsController.getUserByUUID(UUID.randomUUID().toString()));
    }

    @Test
    @Order(10)
    void operatorsAreToldOfAnotherVersionOnly() throws Exception {
        type("op carol");
        String told = joinAndAwaitTheUpdateCheck("carol");
        // The stub's default feed is expected to name 1.1 as the latest, which differs from the
        // running version, so the operator is told and given the release link under the feed URL.
        assertTrue(told.contains("but the latest is 1.1") && told.contains(System.getProperty("galviza.updates.url") + "/releases/1.1"), told);
        // A feed naming the running version as the latest, served through galviza.stubs.versions,
        // must bring only the checking notice.
        Path sameVersion = Files.writeString(root.resolve("versions.json"), "{\"latest\": {\"version_string\": \"" + PluginMain.VERSION
                + "\", \"download_link\": \"\", \"website_link\": \"\", \"description\": \"\"}}");
        System.setProperty("galviza.stubs.versions", sameVersion.toString());
        type("quit carol");
        String notTold = joinAndAwaitTheUpdateCheck("carol");
        System.clearProperty("galviza.stubs.versions");
        assertTrue(notTold.contains("Checking for galviZa updates...") && !notTold.contains("latest is"), notTold);
        // An update host that never answers holds up no join
        String feed = System.getProperty("galviza.updates.url");
        // A loopback socket that nothing accepts from still lets connections open but never
        // answers, so an update request hangs there while the join must return within five
        // seconds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("galviza.updates.url", "http://localhost:" + silent.getLocalPort());
            type("quit carol");
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> type("join carol"));
        } finally {
            System.setProperty("galviza.updates.url", feed);
        }
    }

    @Test
    @Order(11)
    void econadminDeletesAnOfflinePlayersAccountThroughTheProfileLookUp() {
        type("join dave");
        type("quit dave");
        assertTrue(type("/econadmin --delaccount dave -y --experimental").contains("owned by player dave has been deleted!"));
        UUID dave = server.getOfflinePlayer("dave").getUniqueId();
        assertThrows(PlayerHasNoAccountException.class, () -> AccountsController.getAccountByUUID(dave));
        // A name that never joined gets no profile from the look-up, and the command reports an
        // error.
        assertTrue(type("/econadmin --delaccount nobody -y --experimental").contains("There has been an error while executing this command!"));
    }

    @Test
    @Order(12)
    void commandsAreDisabledWhenTheDatabaseCannotBeReached() throws Exception {
        // A new root again has no installed config, so the plug-in cannot reach its database.
        start(Files.createTempDirectory("galviza"));
        assertFalse(PluginMain.ENABLED);
        // This wording comes from the plug-in itself, not from the stub's disabled notice, so the
        // plug-in was left registered and refuses the command on its own.
        assertTrue(type("/balance").contains("This plugin is disabled."));
    }

    @Test
    @Order(13)
    void refusesToRunInOfflineMode() throws Exception {
        // The stub reads online-mode in a field initialiser, so it has to be set before start and
        // can be cleared right after.
        System.setProperty("online-mode", "false");
        start(Files.createTempDirectory("galviza"));
        System.clearProperty("online-mode");
        // This is the stub's own notice, given only once the plug-in has had the server run
        // disablePlugin.
        assertTrue(type("/galviza").contains("The plug-in of /galviza is disabled."));
    }
}
