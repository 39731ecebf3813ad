// Stand-in for an outside library's static call in MainActivity's init, which no file identifies:
// it does nothing.
package j.e.e.a;

public class j_2 {

    public static void a() {
    }
}
