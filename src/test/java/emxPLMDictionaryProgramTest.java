/*
 * JUnit tests that call several methods of emxPLMDictionaryProgram_mxJPO against a private copy of
 * a sample JSON database. They check three kinds of effect: the MQL scripts written to a
 * KWDDMAMMigration folder under the temp directory, the database file rewritten on commit, and
 * text printed to standard output. Each test first calls open, which stores the copied file in the
 * database field, so status and any later Context on that file must come after open. Some tests
 * change one piece of the sample text before opening, to lead the program into an error or a
 * fallback case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class emxPLMDictionaryProgramTest {

    /**
     * One empty argument array, passed both to the program's constructor and to the methods run
     * without options.
     */
    private static final String[] NO_ARGS = {};
    /**
     * Folder where the tests expect the program to write its generated .mql scripts; nothing in
     * this class empties it except the one delete below, so script reads whatever the latest run
     * wrote.
     */
    private static final Path SCRIPTS = Path.of(System.getProperty("java.io.tmpdir"), "KWDDMAMMigration");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path of the current test's database copy; set by open, then read by status and by the tests
     * that compare the file's content.
     */
    private Path database;

    /** A Context on a copy of the sample database, with one piece of its text replaced. */
    private Context open(String text, String replacement) throws Exception {
        database = folder.newFile().toPath();
        // String.replace changes every occurrence of text, not only the first; open() passes the
        // same target and replacement, so the copy equals the sample.
        Files.writeString(database, Files.readString(Path.of("stubs/sample-db.json")).replace(text, replacement));
        return new Context(database.toString());
    }

    private Context open() throws Exception {
        return open("", "");
    }

    private static emxPLMDictionaryProgram_mxJPO program(Context context) throws Exception {
        return new emxPLMDictionaryProgram_mxJPO(context, NO_ARGS);
    }

    /**
     * A fresh Context reads the file again, so the status reflects only what the program committed
     * to disk, not state held in the test's own Context.
     */
    private String status(String marker) throws Exception {
        return emxPLMDictionaryProgram_mxJPO.getMigrationStatus(new Context(database.toString()), marker);
    }

    private static String script(String name) throws Exception {
        return Files.readString(SCRIPTS.resolve(name));
    }

    /**
     * Captures all that the call prints; the original System.out is restored in finally so that a
     * failing call does not leave later tests printing into this buffer.
     */
    private static String printed(Callable<?> call) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            call.call();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void migrMValAttributesRunsItsScriptOnce() throws Exception {
        Context context = open();
        assertEquals(0, program(context).migrMValAttributes(context, NO_ARGS));
        String script = script("KWDDMAMigrMVal.mql");
        assertTrue(script.contains("mod type VPLMtyp/Order remove attribute VPLMatt/Order/Tags;"));
        assertTrue(script.contains("mod interface VPLMitf/Discount add attribute VPLMatt/Discount/Codes;"));
        assertTrue(script.contains("delete rel VPLMrel/OrderLine/Notes;"));
        // VPLMatt/Order/Total exists in the sample (see the buildDefinitionstream test), yet it
        // must not appear anywhere in this script.
        assertFalse(script.contains("Total"));
        assertEquals("FINISHED", status("KWDDMAMValAttributes"));

        // Second run: the script is deleted and a new Context is opened on the committed file, and
        // the FINISHED marker is expected to make the program skip the work, so no script is
        // written again.
        Files.delete(SCRIPTS.resolve("KWDDMAMigrMVal.mql"));
        context = new Context(database.toString());
        assertEquals(0, program(context).migrMValAttributes(context, NO_ARGS));
        assertFalse(Files.exists(SCRIPTS.resolve("KWDDMAMigrMVal.mql")));
    }

    @Test
    public void migrNoNameMappingRenamesToShortNames() throws Exception {
        Context context = open();
        assertEquals(0, program(context).migrNoNameMapping(context, NO_ARGS));
        String script = script("KWDDMAMigrNoName.mql");
        assertTrue(script.contains("modify package \"VPLMpac/Shop\" name Shop;"));
        assertTrue(script.contains("modify type \"VPLMtyp/Order\" name Order;"));
        assertTrue(script.contains("modify attribute \"Order.VPLMatt/Order/Tags\" name  Tags;"));
        assertEquals("FINISHED", status("KWDDMANoNameMapping"));
    }

    @Test
    public void migrNoBasicsMappingChecksThenRewritesSyncSpec() throws Exception {
        Context context = open();
        // A run with -check only reports: the printed text names the impacted sync spec and the
        // count, and the database file must stay unchanged byte for byte.
        String before = Files.readString(database);
        String report = printed(() -> program(context).migrNoBasicsMapping(context, new String[] {"-check"}));
        assertTrue(report.contains("Impact in p1. New content=owner=originated"));
        assertTrue(report.contains("impacted SRs  1/2."));
        assertEquals(before, Files.readString(database));

        // Without -check, the same migration commits the SyncSpec value that the report announced.
        assertEquals(0, program(context).migrNoBasicsMapping(context, NO_ARGS));
        assertTrue(Files.readString(database).contains("\"SyncSpec\": \"owner=originated\""));
        assertEquals("FINISHED", status("PLMDictionaryNoBasicsMapping"));
    }

    @Test
    public void migrationsRefuseAnActiveTransaction() throws Exception {
        Context context = open();
        emxPLMDictionaryProgram_mxJPO program = program(context);
        // start(true) marks the stub Context's transaction as active, and each of the four
        // migrations is expected to throw instead of running inside it.
        context.start(true);
        assertThrows(Exception.class, () -> program.migrMValAttributes(context, NO_ARGS));
        assertThrows(Exception.class, () -> program.migrNoNameMapping(context, NO_ARGS));
        assertThrows(Exception.class, () -> program.migrNoBasicsMapping(context, NO_ARGS));
        assertThrows(Exception.class, () -> program.removeIRPCCustoFromERPackages(context, NO_ARGS));
    }

    @Test
    public void migrMValAttributesFailsOnAnUnprefixedOwner() throws Exception {
        // Every occurrence of "type VPLMtyp/Order" loses its prefix, and the migration must then
        // raise MatrixException.
        Context context = open("type VPLMtyp/Order", "type Order");
        assertThrows(MatrixException.class, () -> program(context).migrMValAttributes(context, NO_ARGS));
    }

    @Test
    public void invalidateCacheResetsTheDictionary() throws Exception {
        Context context = open();
        assertTrue(printed(() -> program(context).invalidateCache(context, NO_ARGS)).contains("PLMDictionary cache reseted."));
    }

    @Test
    public void buildDefinitionstreamListsPackagesAndAdminObjects() throws Exception {
        Context context = open();
        String stream = new String(program(context).buildDefinitionstream(context, NO_ARGS));
        assertTrue(stream.contains("package ShopPack member type VPLMtyp/Customer\n"));
        assertTrue(stream.contains("type VPLMtyp/Order attribute VPLMatt/Order/Tags,VPLMatt/Order/Total\n"));
    }

    @Test
    public void removeIRPCCustoSparesIRPCUsersAndTheSamplesPackage() throws Exception {
        Context context = open();
        assertEquals(0, program(context).removeIRPCCustoFromERPackages(context, NO_ARGS));
        String script = script("PLMDictionaryRemoveIRPCCUsto.mql");
        assertTrue(script.contains("modify package ShopPack remove property IRPCCusto;"));
        // Neither package may appear in the script at all, whether in the remove command or in any
        // other.
        assertFalse(script.contains("ShopModelPack"));
        assertFalse(script.contains("NTMigDSSamplesDepPack"));
        assertEquals("FINISHED", status("PLMDictionaryRemoveIRPCCusto"));
    }

    @Test
    public void resetVaultToDefaultTakesTheCollaborativeSpaceVault() throws Exception {
        Context context = open();
        // The sample role ends in the collaborative space Shop, for which the database lists
        // vaults; the first of them becomes the context's vault.
        assertEquals(0, program(context).resetVaultToDefault(context, NO_ARGS));
        assertEquals("ShopVault", context.getVault().getName());

        // Role VPLMCreator.ShopCo.Warehouse gives the space Warehouse, which has no vaults in the
        // sample, so the business logic returns 1 and the vault stays at its starting value, vplm.
        Context unassigned = open("VPLMCreator.ShopCo.Shop", "VPLMCreator.ShopCo.Warehouse");
        assertEquals(1, program(unassigned).resetVaultToDefault(unassigned, NO_ARGS));
        assertEquals("vplm", unassigned.getVault().getName());

        // Once the role text is removed, no collaborative space with vaults is found, so the
        // result is again 1.
        Context noRole = open("VPLMCreator.ShopCo.Shop", "");
        assertEquals(1, program(noRole).resetVaultToDefault(noRole, NO_ARGS));
    }

    @Test
    public void getTypesExtPrintsEachType() throws Exception {
        Context context = open();
        // The block returns null so that the call fits Callable.
        String types = printed(() -> { program(context).getTypesExt(context, NO_ARGS); return null; });
        assertTrue(types.contains("{\"Name\":\"VPLMtyp/Customer\",\"Attributes\":[\"VPLMatt/Customer/Email\"]}"));
    }

    @Test
    public void propagatePropertiesFillsMissingAttributes() throws Exception {
        Context context = open();
        // With default options every type is propagated; the Customer record gains its missing
        // Email attribute as an empty string, and the file shows it because the propagation
        // commits.
        Map<String, Object> all = program(context).propagateProperties(context, NO_ARGS);
        assertEquals(true, all.get("succeeded"));
        assertTrue(Files.readString(database).contains("\"VPLMatt/Customer/Email\": \"\""));

        Context some = open();
        // Mode 2 with admin, and a type list whose last name ends in a stray carriage return: the
        // test expects only VPLMtyp/Order in the generated body, no existence message for Unknown,
        // and a failure that reports one object still remaining.
        Map<String, Object> orders = program(some).propagateProperties(some,
            new String[] {"-mode", "2", "-admin", "true", "-type", "Unknown,VPLMtyp/Order\r"});
        assertEquals(false, orders.get("succeeded"));
        String log = (String) orders.get("systemOut");
        assertTrue(log.contains("generate body : [{\"Name\":\"VPLMtyp/Order\""));
        assertFalse(log.contains("type Unknown exist"));
        assertTrue(log.contains("Error 1 objects remaining"));
    }

    @Test
    public void addBusWritesThenRunsTheFile() throws Exception {
        Context context = open();
        // The file goes under the directory named by the environment variable property, then sales
        // and europe, so this test needs that variable set.
        program(context).addBus(context, "list relationship VPLMrel/OrderLine;", "bus.mql", "sales", "europe");
        Path file = Path.of(System.getenv("property"), "sales", "europe", "bus.mql");
        assertEquals("list relationship VPLMrel/OrderLine;", Files.readString(file));
    }
}
