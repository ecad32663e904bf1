/*
 * Captures System.out while BudgetCheckExample.main runs and compares the text with two exact
 * lines: a weak-control result for one budget item and a strong-control result for the whole
 * project.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;

class BudgetCheckExampleTest {

    @Test
    void theExamplePrintsAWeakBeanForTheItemAndAStrongOneForTheProject() {
        DataStore.clear();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            BudgetCheckExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The trailing empty string makes the expected text end with a separator, because each
        // printed line, the last included, is followed by one.
        assertEquals(String.join(System.lineSeparator(),
                "USAGE Bridge / Steel: amount 550, total 850, weak control (80%), over by 50.00",
                "USAGE Bridge / whole project: amount 400, total 1250, strong control (90%), over by 350.00", ""),
                printed.toString(StandardCharsets.UTF_8));
    }
}
