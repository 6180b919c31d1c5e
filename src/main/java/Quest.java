public final class Quest {
    public String name;
    public int targetType;
    public boolean available;
    public boolean accepted;
    public boolean completed;
    public boolean finished;
}
