/**
 * Attack value is power times level: power 5 at level 3 gives 15.
 */
public final class Skill {
    public String name;
    public int mpCost;
    public int power;
    public int level;

    public final int attackValue() {
        return this.power * this.level;
    }
}
