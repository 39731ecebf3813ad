/*
 * A plain untyped list that QueryBuilder encodes as indexed or bracketed query parameters.
 */
package app.http.params;

import java.util.ArrayList;

public class ParamList extends ArrayList<Object> {}
