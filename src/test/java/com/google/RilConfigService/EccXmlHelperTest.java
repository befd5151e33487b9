/*
 * Checks that ecclist config items edit the ECC table file EccTable_310.xml in the radio database
 * folder and then trigger an ECC list reload through the OEM RIL hook. Each test starts from an
 * emptied radio folder that holds the ecc_version file, with the providers and the hook service
 * registered. A test syncs a config blob for subscription 1 through one job run, then reads the
 * table back with a regex and compares its entries in file order.
 */
package com.google.RilConfigService;

import static com.google.RilConfigService.RilConfigHost.ECC_VERSION;
import static com.google.RilConfigService.RilConfigHost.RADIO_DATABASE;
import static com.google.RilConfigService.RilConfigHost.clean;
import static com.google.RilConfigService.RilConfigHost.configData;
import static com.google.RilConfigService.RilConfigHost.putBlob;
import static com.google.RilConfigService.RilConfigHost.reloadedEachPhone;
import static com.google.RilConfigService.RilConfigHost.registerStandIns;
import static com.google.RilConfigService.RilConfigHost.rilConfig;
import static com.google.RilConfigService.RilConfigHost.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.OemRilHookService;

@RunWith(RobolectricTestRunner.class)
public class EccXmlHelperTest {
    private static final File ECC_TABLE_310 = new File(RADIO_DATABASE, "EccTable_310.xml");
    /**
     * The alternation matches either the mnc and number attributes of one entry or the retail
     * comment line; when the comment matches, group 1 is null.
     */
    private static final Pattern ENTRY = Pattern.compile(
            "<EccEntry mnc=\"([^\"]*)\" number=\"([^\"]*)\"|<!-- #R stands for retail -->");

    @Before
    public void eccDevice() throws Exception {
        clean();
        // Every test here has ecc_version present, which RilConfigHost.run sets up only when given
        // -Decc=true.
        ECC_VERSION.createNewFile();
        registerStandIns();
    }

    @After
    public void cleanRadioFolder() {
        clean();
    }

    /** The table's entries as mnc/number in file order, with the retail comment as #R:. */
    private static List<String> eccTable() throws Exception {
        List<String> entries = new ArrayList<>();
        Matcher matcher = ENTRY.matcher(Files.readString(ECC_TABLE_310.toPath()));
        while (matcher.find()) {
            // An entry with mnc="260" and number="911" yields "260/911"; a match on the comment
            // yields "#R:".
            entries.add(matcher.group(1) == null ? "#R:" : matcher.group(1) + "/" + matcher.group(2));
        }
        return entries;
    }

    private static void sync(String... items) {
        // Each call is one complete job run: the items become a VendorConfigData blob stored for
        // subid 1, and the URI returned by the insert is the trigger.
        runJob(putBlob(1, configData(items).toByteArray()));
    }

    @Test
    public void ecclistItemsEditTableAndReloadThroughOemRilHook() throws Exception {
        sync("ecclist=add,310260,911,0,0", "ecclist=add,310260,112,1,0",
                "ecclist=add,310#R,911,0,0", "ecclist=add,310410,112,0,0", "mode=9");

        // The 310#R item was added third but ends up after the retail comment, while the 310260
        // and 310410 entries stay in the order they were added.
        assertEquals(List.of("260/911", "260/112", "410/112", "#R:", "#R/911"), eccTable());
        // Even mode=9 gives no RilConfig row for subid 1 here, although in RilConfigServiceTest it
        // does give one.
        assertTrue(rilConfig(1).isEmpty());
        assertTrue(reloadedEachPhone(OemRilHookService.TAG, "vendorRilUpdateEccList"));

        // The remove has to name the same fields as the add; only 260/112 disappears and the other
        // entries keep their order.
        sync("ecclist=remove,310260,112,1,0");
        assertEquals(List.of("260/911", "410/112", "#R:", "#R/911"), eccTable());
    }

    @Test
    public void addingPresentOrRemovingAbsentEntryChangesNothing() throws Exception {
        sync("ecclist=add,310260,911,0,0", "ecclist=add,310#R,112,0,0");
        String before = Files.readString(ECC_TABLE_310.toPath());

        // The second and third items name entries that are not in the table; the third differs
        // from the added 310#R,112 entry only in the field after the number (5 rather than 0), so
        // that field also counts for a match.
        sync("ecclist=add,310260,911,0,0", "ecclist=remove,310260,112,0,0",
                "ecclist=remove,310#R,112,5,0");
        // The comparison is on the whole file text, so a rewrite that changed only formatting
        // would also fail.
        assertEquals(before, Files.readString(ECC_TABLE_310.toPath()));
    }
}
