/*
 * Checks QueryBuilder on nested params: list scalars get "[]", list maps get an index, maps get
 * "[key]", brackets are percent-encoded, spaces become "+" and "&" becomes %26. The empty list "e"
 * adds nothing, and the keys come out as a, l, m, z, in alphabetical rather than insertion order.
 */
package app.http.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.http.params.ParamList;
import app.http.params.ParamMap;

public class QueryBuilderTest {

    @Test
    public void nestedMapsAndListsGetBracketedKeys() {
        ParamList scalars = new ParamList();
        scalars.add(1);
        scalars.add(2);
        ParamMap inner = new ParamMap();
        inner.put("b", "x y");
        ParamMap item = new ParamMap();
        item.put("k", "v");
        ParamList items = new ParamList();
        items.add(item);
        ParamMap map = new ParamMap();
        map.put("a", scalars);
        map.put("m", inner);
        map.put("l", items);
        map.put("e", new ParamList());
        map.put("z", "1&2");

        assertEquals("a%5B%5D=1&a%5B%5D=2&l%5B0%5D%5Bk%5D=v&m%5Bb%5D=x+y&z=1%262",
                QueryBuilder.toQueryString(map));
    }
}
