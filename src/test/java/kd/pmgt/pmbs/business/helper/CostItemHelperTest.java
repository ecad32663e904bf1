/*
 * Tests CostItemHelper.getCostItemsByProBudget against the in-memory DataStore, which is emptied
 * before each test. Seeded data links a project budget to cost items in two ways: through rows of
 * a pmco_budgetmapcost bill for project 500, and through the multi-valued costitem field of the
 * budget's budget item. The expected sets show the dimension argument filtering the union of both
 * sources.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostItemHelperTest {

    @BeforeEach
    void clear() {
        // Clearing the shared store stops records saved by one test from leaking into the next.
        DataStore.clear();
    }

    @Test
    void costItemsOfABudgetComeFromTheMappingAndTheBudgetItemNarrowedByDimension() {
        // Items 11 and 12 share cost dimension 1 and item 13 is in dimension 2, so the dimension
        // argument splits the expected sets.
        DynamicObject labour = save("pmbs_costitem", "id", 11L, "costdimension", 1L);
        DynamicObject stone = save("pmbs_costitem", "id", 12L, "costdimension", 1L);
        DynamicObject rent = save("pmbs_costitem", "id", 13L, "costdimension", 2L);
        DynamicObject budgetItem = make("pmbs_budgetitem", "id", 21L);
        row(budgetItem, "costitem", "fbasedataid", stone);
        row(budgetItem, "costitem", "fbasedataid", rent);
        SaveServiceHelper.save(new DynamicObject[]{budgetItem});
        DynamicObject budget = save("pmas_projectbudget", "id", 31L, "budgetitem", budgetItem);
        DynamicObject other = save("pmas_projectbudget", "id", 32L);
        DynamicObject mapping = make("pmco_budgetmapcost", "billstatus", "C", "project", 500L);
        row(mapping, "costsplitdetails", "probudget", budget, "costitem", labour);
        // This mapping row belongs to budget 32, so it adds nothing for budget 31; rent still
        // reaches budget 31 through its budget item.
        row(mapping, "costsplitdetails", "probudget", other, "costitem", rent);
        SaveServiceHelper.save(new DynamicObject[]{mapping});

        // Budget 31 gets labour (11) from the mapping and stone (12) and rent (13) from its budget
        // item; dimension 1 keeps {11, 12} and dimension 2 keeps {13}.
        assertEquals(Set.of(11L, 12L), CostItemHelper.getCostItemsByProBudget(31L, 500L, 1L));
        assertEquals(Set.of(13L), CostItemHelper.getCostItemsByProBudget(31L, 500L, 2L));
    }

    @Test
    void aBudgetThatDoesNotExistGivesNoCostItems() {
        // Id 99 was never saved, so the result is an empty set rather than an error.
        assertEquals(Set.of(), CostItemHelper.getCostItemsByProBudget(99L, 500L, 1L));
    }
}
