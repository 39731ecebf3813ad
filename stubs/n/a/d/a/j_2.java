// Stand-in for the Flutter method call, which no registry here serves.
package n.a.d.a;

public class j_2 {

    // the method name
    public final String a;

    // the arguments
    public final Object b;

    public j_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }
}
