/*
 * Holds one spawn record that readRecord fills from a 21-byte block; Gameplay builds 60 of these,
 * each pointing back to it.
 */
package selmerio;

public class Spawn {
	Gameplay owner;
	byte kind;
	short x;
	short y;
	byte type;
	short width;
	short height;
	short duration;
	short count;
	short level;
	short points;
	byte angle;
	byte lane;
	byte spawnLane;
	byte delay;
	byte pattern;

	public Spawn(Gameplay owner_) {
		owner = owner_;
	}

	/**
	 * Reads from offset i. Two-byte fields are low byte first and signed by the short cast, e.g.
	 * 0x10 then 0xFF gives -240. count and level are unsigned, 0 to 255.
	 */
	static void readRecord(Spawn spawn, byte[] resource, int i) {
		spawn.kind = resource[i++];
		spawn.x = (short)((resource[i++] & 0xff | (resource[i++] << 8)) & 0xffff);
		spawn.y = (short)((resource[i++] & 0xff | (resource[i++] << 8)) & 0xffff);
		spawn.type = resource[i++];
		spawn.width = (short)((resource[i++] & 0xff | (resource[i++] << 8)) & 0xffff);
		spawn.height = (short)((resource[i++] & 0xff | (resource[i++] << 8)) & 0xffff);
		spawn.duration = (short)((resource[i++] & 0xff | (resource[i++] << 8)) & 0xffff);
		spawn.count = (short)(resource[i++] & 0xff);
		spawn.level = (short)(resource[i++] & 0xff);
		spawn.points = (short)((resource[i++] & 0xff | (resource[i++] << 8)) & 0xffff);
		spawn.angle = resource[i++];
		spawn.lane = resource[i++];
		spawn.spawnLane = resource[i++];
		spawn.delay = resource[i++];
		spawn.pattern = resource[i++];
	}
}
