package com.example.generichenshin.addon;

/**
 * 道具轮盘条目：物品 ID、GZip NBT 的 Base64 与绑卡项是否已召出。Gson 直接读写这三个字段 ({"itemId":…, "b64":…, "out":…})。
 */
public final class SavedItemEntry {
    public String itemId;
    public String b64;
    public boolean out;

    public SavedItemEntry(String itemId, String b64) {
        this.itemId = itemId;
        this.b64 = b64;
    }
}
