public final class Item {
    public String name;
    // 0 potion, 1 weapon, 2 armour, 3 trinket, 9 gold
    public int kind;
    public int price;
    // attack, max HP, max MP, defense, critical, dodge; what a potion restores
    public int[] bonus;
}
