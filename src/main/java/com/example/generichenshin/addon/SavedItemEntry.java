package com.example.generichenshin.addon;

/**
 * 道具轮盘条目：物品 ID 与 GZip NBT 的 Base64。Gson 直接读写这两个字段 ({"itemId":…, "b64":…})。
 */
public final class SavedItemEntry {
    public String itemId;
    public String b64;

    public SavedItemEntry(String itemId, String b64) {
        this.itemId = itemId;
        this.b64 = b64;
    }
}
