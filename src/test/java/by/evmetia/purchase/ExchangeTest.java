/*
 * Drives the Exchange screen end to end: each test puts files into the exchange folder, presses
 * the import or export button through exchange, and reads the progress dialog's message before
 * checking tables or files. The @Before step creates an obmen folder on external storage and
 * points the ObmenDir setting at it, and the SMB test later repoints that setting at a share
 * served from the same folder. Catalog data comes from CATALOG, written into base.zip by
 * writeBaseZip. closedDocument supplies a closed document built from order 101, used both for
 * export and for the case where import is refused.
 */
package by.evmetia.purchase;

import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exchange through a folder: catalogs imported from base.zip, documents exported as XML, in a
 * local folder and on an SMB share.
 */
public class ExchangeTest extends AppTest {
    /**
     * One XML file with five catalogs; goods shows both forms a value may take, an attribute for
     * 111 and a child element for 222, and the zakaz row refers to the supplier ПС009 and the
     * goods 111 defined alongside it.
     */
    static final String CATALOG = "<tsd>"
            + "<catalog id=\"goods\"><goods barcode=\"111\" naim=\"Гвозди\" price=\"3.5\"/><goods barcode=\"222\"><naim>Шурупы</naim></goods></catalog>"
            + "<catalog id=\"zakaz\"><zakaz num=\"7\" post=\"ПС009\" barcode=\"111\" quant=\"100\"/></catalog>"
            + "<catalog id=\"ana\"><ana ana=\"ПС009\" naim=\"ООО Метиз\"/></catalog>"
            + "<catalog id=\"van\"><van van=\"ПС\" naim=\"Поставщики\"/></catalog>"
            + "<catalog id=\"vop\"><vop vop=\"ПРИХОД\" naim=\"Приход\" flags=\"1\"/></catalog>"
            + "</tsd>";

    private File folder;

    @Before
    public void exchangeFolder() {
        folder = new File(Environment.getExternalStorageDirectory(), "obmen");
        // mkdirs returns false when the folder already exists, so this assertion fails if one is
        // left from before.
        assertTrue(folder.mkdirs());
        setting("ObmenDir", folder.getPath());
    }

    /**
     * Writes a zip with exactly one entry holding text in UTF-8; the entry name is stored as
     * given, so a name such as ../tsd.xml goes into the archive unchanged.
     */
    static void writeBaseZip(File zip, String entry, String text) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /** Presses a button of the Exchange screen and returns what its progress dialog says. */
    private String exchange(int button) {
        // Each call opens a new Exchange screen from main, and the message is read only after
        // idle, so the assertions see the result of this press, such as Завершено.
        ActivityObmen screen = openExchange();
        screen.findViewById(button).performClick();
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private ActivityObmen openExchange() {
        main.findViewById(R.id.buttonObmen).performClick();
        return next(main);
    }

    /**
     * Builds a document from order 101 with ПРИХОД as the default operation, then sets closed=1
     * directly in dok; export writes such a document out, and import refuses to run while it is
     * there.
     */
    private long closedDocument() {
        setting(key(R.string.pref_GENERAL_DEFDOCVOP), "ПРИХОД");
        long id = PurchaseDatabase.getInstance().createDocFromOrder("101", new String[1]);
        PurchaseDatabase.getInstance().getDatabase().execSQL("update dok set closed=1 where _id=?", new Object[]{id});
        return id;
    }

    /**
     * The table name is joined into the SQL text, so only the fixed names these tests use go here.
     */
    private static int count(String table) {
        return query("select count(*) from " + table).getInt(0);
    }

    @Test
    public void importReplacesTheCatalogsFromBaseZip() throws Exception {
        // a zip made from a folder also holds the folder's entries
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, "base.zip")))) {
            // A directory entry and an empty file entry under notes/ come before tsd.xml, and the
            // import must still find the catalogs after them.
            out.putNextEntry(new ZipEntry("notes/"));
            out.putNextEntry(new ZipEntry("notes/readme.txt"));
            out.putNextEntry(new ZipEntry("tsd.xml"));
            out.write(CATALOG.getBytes(StandardCharsets.UTF_8));
        }
        String said = exchange(R.id.buttonImportDb);
        assertTrue(said, said.contains("Завершено"));
        // Two goods means the import replaced the starting catalog instead of adding to it;
        // importSaysWhyItCannotRun still sees the six starting rows after a refused import.
        assertEquals(2, count("goods"));
        // Goods 222 has its name as a child element, not an attribute, and it must still be read.
        assertEquals("Шурупы", query("select naim from goods where barcode='222'").getString(0));
        // The zakaz catalog fills the zayavki table.
        assertEquals(1, count("zayavki"));
        assertEquals(1, count("ana"));
        assertEquals(1, count("vop"));
        assertEquals(5, count("assort"));

        // the next import starts from an empty temporary folder
        writeBaseZip(new File(folder, "base.zip"), "tsd.xml", CATALOG);
        assertTrue(exchange(R.id.buttonImportDb).contains("Завершено"));
        // notes came only from the first zip, so it would still be there if the temporary folder
        // kept what the earlier import unpacked.
        assertFalse(new File(AppEnvironment.getInstance().tempDir, "notes").exists());
    }

    @Test
    public void importSaysWhyItCannotRun() throws Exception {
        // With no base.zip yet, the message names the full expected path: the folder plus
        // /base.zip.
        assertTrue(exchange(R.id.buttonImportDb).contains("Не найден файл " + folder.getPath() + "/base.zip"));

        // An entry whose name climbs out with ../ stops the import with this message.
        writeBaseZip(new File(folder, "base.zip"), "../tsd.xml", CATALOG);
        assertTrue(exchange(R.id.buttonImportDb).contains("Entry is outside of the target folder"));

        // A folder that does not exist gets its own message, distinct from a missing file.
        setting("ObmenDir", folder.getPath() + "/missing");
        assertTrue(exchange(R.id.buttonImportDb).contains("Не найден каталог " + folder.getPath() + "/missing"));

        // ObmenDir still points to the missing folder here, yet the message is about unsent
        // documents, so that check runs before the folder is looked at; goods keeping six rows
        // shows nothing was imported.
        closedDocument();
        assertTrue(exchange(R.id.buttonImportDb).contains("Обнаружены невыгруженные документы"));
        assertEquals(6, count("goods"));
    }

    @Test
    public void exportWritesEveryClosedDocumentAndMarksItProcessed() throws Exception {
        long id = closedDocument();
        String said = exchange(R.id.buttonExportDocs);
        assertTrue(said, said.contains("Выгружено документов: 1"));
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The name is dok_, twelve digits, then _01_101_.xml, where 101 is the order the document
        // came from; the digits themselves are not pinned.
        assertTrue(files[0].getName(), files[0].getName().matches("dok_\\d{12}_01_101_\\.xml"));
        String xml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // ПС001 is not in CATALOG and no import ran, so this value comes from the starting data
        // the document was built from.
        assertTrue(xml, xml.contains("<position ") && xml.contains("ana1=\"ПС001\""));
        // Export marks the written document processed=1.
        assertEquals(1, query("select processed from dok where _id=?", String.valueOf(id)).getInt(0));
    }

    @Test
    public void importAndExportThroughAnSmbShare() throws Exception {
        // a short path: smbd's sockets live there
        File work = Files.createTempDirectory("smb").toFile();
        try (SambaShare ignored = new SambaShare(folder, work)) {
            setting("ObmenDir", "smb://127.0.0.1:" + SambaShare.PORT + "/obmen/");
            setting("ObmenUserName", SambaShare.USER);
            setting("ObmenPass", SambaShare.PASSWORD);
            assertTrue(exchange(R.id.buttonImportDb).contains("Не найден файл smb://127.0.0.1:" + SambaShare.PORT + "/obmen/base.zip"));

            writeBaseZip(new File(folder, "base.zip"), "tsd.xml", CATALOG);
            String said = exchange(R.id.buttonImportDb);
            assertTrue(said, said.contains("Завершено"));
            assertEquals(2, count("goods"));

            // A closed document and its one line are inserted with plain SQL; the pos row takes
            // the newest dok _id.
            PurchaseDatabase.getInstance().getDatabase().execSQL("insert into dok (dv, num, vop, closed) values ('2026-12-17 10:00:00', '55', 'ПРИХОД', 1)");
            PurchaseDatabase.getInstance().getDatabase().execSQL("insert into pos (iddok, barcode, quant) values ((select max(_id) from dok), '111', 12)");
            said = exchange(R.id.buttonExportDocs);
            assertTrue(said, said.contains("Выгружено документов: 1"));
            // Only dok_ files are counted, because base.zip is still in the shared folder.
            File[] sent = folder.listFiles((dir, name) -> name.startsWith("dok_"));
            assertEquals(1, sent.length);
            assertTrue(new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8).contains("barcode=\"111\""));
        }
    }
}
