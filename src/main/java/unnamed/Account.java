package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The player: his sprite, stats, items, equipment and abilities; and the name and password
 * that the phone keeps for the next login.
 */
public final class Account extends Sprite {
	public int objectId;
	public short hp;
	public short mp;
	/** Max hp, max mp, then the other stats; stats[2] is below -100 until the server sends them. */
	public short[] stats = new short[] {0, 0, -1000, 0, 0, 0, 0, 0, 0};
	public int xp;
	public int spentPoints;
	public int gold;
	public boolean usesMagic;
	/** The character the player fights while his state is 2. */
	public GameSave partner;
	public Vector abilities = new Vector();
	/** Slots 1 to 7; slot 5 is the shield's. */
	public Item[] equipped = new Item[8];
	public int status;
	private Vector items = new Vector();
	private short[] hotkeys = new short[10];
	private boolean[] hintsShown = new boolean[64];
	/** The slot whose item list is open. */
	private int slot;

	public Account(int objectId, String name) {
		super((short) 0, (short) 0);
		this.objectId = objectId;
		this.name = name;
		// A quiet experience message (17) leaves the level alone: a player starts at level 1.
		level = 1;
	}

	public static void save(String name, String password) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeUTF(password);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("account", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** The saved name and password, two empty strings when there are none. */
	private static String[] load() {
		String[] saved = new String[] {"", ""};
		try {
			RecordStore store = RecordStore.openRecordStore("account", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			saved[0] = in.readUTF();
			saved[1] = in.readUTF();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return saved;
	}

	public static String getUserName() {
		return load()[0];
	}

	public static String getPassword() {
		return load()[1];
	}

	public static boolean hasAccount() {
		return getUserName().length() > 0;
	}

	/** Steps the walking frame while the player walks. */
	public void updateEffects() {
		frame = position.x != moveTarget.x || position.y != moveTarget.y ? (frame + 1) % 4 : 0;
	}

	/** The index-th item as the inventory lists it. */
	public Item getItem(int index) {
		return index >= 0 && index < items.size() ? (Item) items.elementAt(index) : null;
	}

	public Item findItem(int id) {
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	/** Adds to the count of the same item; items got during the first load are put on. */
	public void addItem(Item item, boolean firstLoad) {
		Item own = findItem(item.id);
		if (own != null) {
			own.count += item.count;
			return;
		}
		items.addElement(item);
		int s = slotOf(item);
		if (firstLoad && s > 0 && equipped[s] == null) {
			equip(s, item);
		}
	}

	public void removeItem(int id, int count, boolean quiet) {
		Item own = findItem(id);
		if (own == null) {
			return;
		}
		own.count -= count;
		if (own.count <= 0) {
			items.removeElement(own);
			for (int i = 0; i < equipped.length; i++) {
				if (equipped[i] != null && equipped[i].id == own.id) {
					equipped[i] = null;
				}
			}
			refreshStats();
		}
	}

	private boolean isEquipped(Item item) {
		for (int i = 0; i < equipped.length; i++) {
			if (equipped[i] != null && equipped[i].id == item.id) {
				return true;
			}
		}
		return false;
	}

	/** A row for each item, with its price when priced; false when there are none. */
	public boolean fillInventoryMenu(MenuPanel menu, boolean priced) {
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			menu.addItem(priced ? item.getPriceText() : item.getNameText(isEquipped(item)), canUse(item) ? 0 : 2);
		}
		return items.size() > 0;
	}

	/**
	 * The slot an item goes to: weapons (10, two-handed 11) to 1, shields (12) to 5, other
	 * armour (3) to the slot its material names, 2 by default; -1 for what is not worn.
	 */
	public static int slotOf(Item item) {
		if (item.category == 10 || item.category == 11) {
			return 1;
		}
		if (item.category == 12) {
			return 5;
		}
		if (item.category == 3) {
			int s = item.material == null ? 2 : item.material.id;
			return s >= 2 && s <= 7 && s != 5 ? s : 2;
		}
		return -1;
	}

	private Vector itemsFor(int s) {
		Vector fit = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (slotOf((Item) items.elementAt(i)) == s) {
				fit.addElement(items.elementAt(i));
			}
		}
		return fit;
	}

	/** Slot 5 can't be used beside a two-handed weapon. */
	public boolean isSlotUsable(int s, boolean unused) {
		return !(s == 5 && equipped[1] != null && equipped[1].isTwoHanded());
	}

	public boolean hasItemsForSlot(int s) {
		return itemsFor(s).size() > 0;
	}

	/** A row for each item that goes to slot s; false when the slot can't be used. */
	public boolean fillSlotMenu(MenuPanel menu, int s) {
		slot = s;
		Vector fit = itemsFor(s);
		for (int i = 0; i < fit.size(); i++) {
			Item item = (Item) fit.elementAt(i);
			menu.addItem(item.getNameText(isEquipped(item)), canEquip(item, s) ? 0 : 2);
		}
		return isSlotUsable(s, false);
	}

	/** Row option of the open slot list: 1 when an item was put on, 2 when the slot was emptied. */
	public byte useSlotChoice(int option, TextEntryScreen screen) {
		Vector fit = itemsFor(slot);
		if (option < fit.size()) {
			Item item = (Item) fit.elementAt(option);
			if (!canEquip(item, slot)) {
				return 0;
			}
			equip(slot, item);
			return 1;
		}
		if (option == fit.size() && equipped[slot] != null) {
			equipped[slot] = null;
			return 2;
		}
		return 0;
	}

	public boolean canUse(Item item) {
		return item.level <= level;
	}

	public boolean canEquip(Item item, int s) {
		return item.isEquippable() && slotOf(item) == s && canUse(item) && isSlotUsable(s, false);
	}

	/** A two-handed weapon takes slot 5 as well. */
	public void equip(int s, Item item) {
		if (item == null || !canEquip(item, s)) {
			return;
		}
		equipped[s] = item;
		if (item.isTwoHanded()) {
			equipped[5] = null;
		}
	}

	/** The item's bonuses, or null when it has none. */
	public String getItemInfo(Item item) {
		String info = item.getDescription(stats[3], true);
		return info.equals(item.name) ? null : info;
	}

	/** Keeps hp and mp within their maxima. */
	public void refreshStats() {
		hp = (short) Math.min(hp, stats[0]);
		mp = (short) Math.min(mp, stats[1]);
	}

	/** The first stats fill hp and mp. */
	public void setStats(short[] values) {
		boolean first = stats[2] < -100;
		stats = values;
		usesMagic = stats[1] > 0;
		if (first) {
			hp = stats[0];
			mp = stats[1];
		}
		refreshStats();
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void addSkill(ShopEntry skill) {
		for (int i = 0; i < abilities.size(); i++) {
			if (((ShopEntry) abilities.elementAt(i)).id == skill.id) {
				abilities.setElementAt(skill, i);
				return;
			}
		}
		abilities.addElement(skill);
	}

	public void fillAbilityMenu(MenuPanel menu, Object unused) {
		for (int i = 0; i < abilities.size(); i++) {
			menu.addItem(((ShopEntry) abilities.elementAt(i)).name);
		}
		menu.addItem(GameState.text(0));
	}

	/** The digit bound to each ability, left of its row. */
	public void drawAbilityMenu(Graphics g, MenuPanel menu, Object unused) {
		for (int i = 0; i < abilities.size(); i++) {
			short code = (short) (((ShopEntry) abilities.elementAt(i)).id + 11);
			for (int digit = 0; digit < 10; digit++) {
				int top = menu.rowOffset(i);
				if (hotkeys[digit] == code && top >= 0 && top < menu.getHeight()) {
					Font2.drawText(g, digit + ":", 1, menu.x + 2, menu.y + top + 2);
				}
			}
		}
	}

	/** Binds digit to code, which then leaves any other digit. */
	public void bindHotkey(short code, int digit) {
		for (int i = 0; i < 10; i++) {
			if (hotkeys[i] == code) {
				hotkeys[i] = 0;
			}
		}
		hotkeys[digit] = code;
	}

	/** The code bound to digit, 0 for none. */
	public short getHotkey(int digit) {
		return hotkeys[digit];
	}

	public void applyStatus(int status) {
		this.status = status;
	}

	/** Free again: no fight, no partner. */
	public void resetState() {
		state = 0;
		partner = null;
	}

	/** Skill points are left to spend (from level 5 on, one a level). */
	public boolean hasWarning() {
		return level - 4 > spentPoints;
	}

	/** True the first time a hint is asked for. */
	public boolean shouldShowHint(int id) {
		if (id < 0 || id >= hintsShown.length || hintsShown[id]) {
			return false;
		}
		hintsShown[id] = true;
		return true;
	}
}
