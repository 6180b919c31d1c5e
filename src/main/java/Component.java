// an on-screen window (dialog, box, choice, shop...)
public class Component {
    public void close() {
    }
}
