public final class Item {
    public String name;
    public int kind;
}
