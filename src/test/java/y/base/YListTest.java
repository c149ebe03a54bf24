/*
 * Checks that YList behaves the same whether it is used through its cells, its stack and deque
 * calls, its cursor, or its java.util.List view.
 */
package y.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.util.Comparators;

public class YListTest {
  @Test
  public void cellsStackAndListViewAgree() {
    YList l = new YList(Arrays.asList(new Object[] {"b", "c"}));
    l.push("a");
    l.addLast("d");
    ListCell c = l.firstCell().succ();
    // c is the cell of b, so x goes in between a and b.
    l.insertBefore("x", c);
    assertEquals("[a, x, b, c, d]", l.toString());
    // removing the cursor's cell keeps the cursor going
    StringBuffer sb = new StringBuffer();
    for (YCursor yc = l.cursor(); yc.ok(); yc.next()) {
      sb.append(yc.current());
      if ("x".equals(yc.current())) {
        // At x this removes the cell of x itself, which is the cursor's current cell, and the walk
        // still goes on to b.
        l.removeCell(l.firstCell().succ());
      }
    }
    assertEquals("axbcd", sb.toString());
    assertEquals("b", c.getInfo());
    assertEquals("a", c.pred().getInfo());
    List view = l;
    view.remove("c");
    view.remove(0);
    view.add(1, "e");
    // [a, b, c, d] loses c, then a, and e goes in at index 1.
    assertEquals("[b, e, d]", l.toString());
    l.reverse();
    assertEquals("d", l.pop());
    // After reversal to [d, e, b], pop takes the front and popLast takes the back, leaving [e].
    assertEquals("b", l.popLast());
    YList other = new YList(Arrays.asList(new Object[] {"c", "a"}));
    l.splice(other);
    assertTrue(other.isEmpty());
    // Splicing appended c and a; a null comparator sorts by natural order.
    Comparators.sort(l, null);
    assertEquals("[a, c, e]", l.toString());
    assertEquals("a", l.peek());
    assertNull(l.lastCell().succ());
    l.removeAll(Arrays.asList(new Object[] {"a", "e"}));
    assertEquals(1, l.size());
  }
}
