public final class Skill {
    public int level;
    public int power;

    public final int attackValue() {
        return this.power * this.level;
    }
}
