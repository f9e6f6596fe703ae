package com.sybemex.forecastsdk.ui.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * The map products, with one id space: ids 0 to overlays-1 are the overlays (primary
 * products), the following ids the severe (secondary) products. Some severe products are
 * enabled (shown by default), some cannot be switched by the user.
 */
public class ProductEntryTable {
    private final MapProductEntry[] overlays;
    private final MapProductEntry[] severe;
    private final int[] enabledSevere;
    private final int[] notSwitchableSevere;

    public ProductEntryTable(MapProductEntry[] overlays, MapProductEntry[] severe, int[] enabledSevere, int[] notSwitchableSevere) {
        this.overlays = overlays;
        this.severe = severe;
        this.enabledSevere = enabledSevere;
        this.notSwitchableSevere = notSwitchableSevere;
    }

    /** The product with the given id, or null for an unknown id. */
    public MapProductEntry get(int id) {
        if (id >= 0 && id < overlays.length)
            return overlays[id];
        if (id >= overlays.length && id < overlays.length + severe.length)
            return severe[id - overlays.length];
        return null;
    }

    public MapProductEntry[] getOverlayOptions() {
        return overlays;
    }

    public MapProductEntry[] getSevereOptions() {
        return severe;
    }

    public int[] getNotSwitchableSevere() {
        return notSwitchableSevere;
    }

    public int[] getEnabledSevere() {
        return enabledSevere;
    }

    /** The display name of the product with the given id, or null for an unknown id. */
    public String getProductName(int id) {
        MapProductEntry entry = get(id);
        return entry != null ? entry.displayName : null;
    }

    /** The code of the product with the given id, or null for an unknown id. */
    public String getProductCode(int id) {
        MapProductEntry entry = get(id);
        return entry != null ? entry.code : null;
    }

    /**
     * The id of the overlay with the given display name; the first overlay (the default
     * product, e.g. when no product was saved yet) when none has that name; -1 without overlays.
     */
    public int findOverlay(String name) {
        for (int i = 0; i < overlays.length; i++) {
            if (overlays[i].displayName != null && overlays[i].displayName.equals(name))
                return i;
        }
        return overlays.length > 0 ? 0 : -1;
    }

    /** The id of the severe product with the given display name, or -1. */
    public int findSevere(String name) {
        for (int i = 0; i < severe.length; i++) {
            if (severe[i].displayName != null && severe[i].displayName.equals(name))
                return overlays.length + i;
        }
        return -1;
    }

    /** The selection plus every enabled product the user cannot switch off. */
    public int[] addEnabledAndNotSwitchableSevere(int[] selected) {
        List<Integer> result = toList(selected);
        for (int id : notSwitchableSevere) {
            if (contains(enabledSevere, id) && !result.contains(id))
                result.add(id);
        }
        return toArray(result);
    }

    /** The selection without the products that are neither enabled nor switchable. */
    public int[] removeNotEnabledAndNotSwitchableSevere(int[] selected) {
        List<Integer> result = toList(selected);
        for (int id : notSwitchableSevere) {
            if (!contains(enabledSevere, id))
                result.remove(Integer.valueOf(id));
        }
        return toArray(result);
    }

    /** Whether the ids (which may be null) hold the id. */
    static boolean contains(int[] ids, int id) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id)
                return true;
        }
        return false;
    }

    private static List<Integer> toList(int[] ids) {
        List<Integer> list = new ArrayList<>();
        if (ids != null) {
            for (int id : ids)
                list.add(id);
        }
        return list;
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }
}
