public final class Quest {
    public String name;
    public String text;
    // the enemy type to kill and how many; -1 for none
    public int targetType;
    public int count;
    public int rewardGold;
    public int rewardItem;
    public boolean available;
    public boolean accepted;
    public boolean completed;
    public boolean finished;
}
