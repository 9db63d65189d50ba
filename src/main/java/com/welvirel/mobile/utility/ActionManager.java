/*
 * Keeps groups of integer action ids in a two-level tree that maps a group id to a tree of action
 * id to an enabled flag. addGroup creates groups and addAction fills them, adding each action as
 * disabled. enableAction, disableAction and resetGroup change flags, and the getActionActive and
 * isGroupHasActive variants search for enabled entries. getActionActive() also builds a list of
 * the first enabled action per group and puts a cursor at its head, which getPrevAction and
 * getNextAction then use. Three Ref fields serve as shared out-parameters for lookups and
 * iteration, and each method overwrites them before reading them.
 */
package com.welvirel.mobile.utility;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.ds.TBTreeX;
import com.elnotra.core.ds.TList;
import com.elnotra.core.ds.utils.TIteratorX;

public class ActionManager {
    public static final String TAG = ActionManager.class.getName();
    /**
     * Outer tree keyed by group id and ordered with Integer.compareTo; each value is that group's
     * own action tree, created in addGroup.
     */
    private TBTreeX<Integer, TBTreeX<Integer, Boolean>> mDatas = new TBTreeX<>(new ICompare<Integer>() {
        @Override
        public int compare(Integer val1, Integer val2) {
            return val1.compareTo(val2);
        }
    });
    /**
     * Filled by getActionActive() with one action id per group that has an enabled action; mRefPos
     * points into it.
     */
    private TList<Integer> mActions = new TList<>();
    /**
     * Scratch holder that getAtKey and iterator next write a group tree into; its value means
     * something only right after such a call.
     */
    private Ref<TBTreeX<Integer, Boolean>> mRefGroups = new Ref<>();
    /**
     * Scratch holder for an action's enabled flag, written by lookups and by iterating a group.
     */
    private Ref<Boolean> mRefEnabled = new Ref<>();
    /**
     * Cursor into mActions; it stays null until getActionActive() finds an enabled action, and
     * while it is null the walkers return -1.
     */
    private Ref<Object> mRefPos = new Ref<>();

    /**
     * Sets every action in groupId to state and returns true; returns false only when there are no
     * groups or groupId is missing. An existing group with no actions still returns true. For a
     * group holding actions 3 and 5, keys becomes {3, 5} and both are updated.
     */
    public boolean resetGroup(int groupId, boolean state) {
        boolean bRet = false;
        if (!this.mDatas.isEmpty() && this.mDatas.getAtKey(Integer.valueOf(groupId), this.mRefGroups)) {
            TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
            TIteratorX<Integer, Boolean> iterator = btxGroup.getHeadPosition();
            int count = btxGroup.count();
            // Collect the keys first, then update them outside the iteration
            int[] keys = new int[count];
            int i = 0;
            while (iterator != null && iterator.hasNext()) {
                // next returns the action key and writes its flag into mRefEnabled, which is not
                // needed here.
                keys[i] = iterator.next(this.mRefEnabled).intValue();
                i++;
            }
            for (int i2 = 0; i2 < count; i2++) {
                btxGroup.updateAtKey(Integer.valueOf(keys[i2]), Boolean.valueOf(state));
            }
            bRet = true;
        }
        return bRet;
    }

    public boolean activeGroup(int groupId) {
        return resetGroup(groupId, true);
    }

    /**
     * Returns -1 when no cursor exists; otherwise hands the cursor Ref to the list, which works
     * from the position it holds.
     */
    public int getPrevAction() {
        if (this.mRefPos.get() == null) {
            return -1;
        }
        return this.mActions.getPrev(this.mRefPos).intValue();
    }

    public int getNextAction() {
        if (this.mRefPos.get() == null) {
            return -1;
        }
        return this.mActions.getNext(this.mRefPos).intValue();
    }

    public boolean isOutOfActionActive() {
        return this.mRefPos.get() == null;
    }

    /**
     * For each group, appends the first enabled action met from the head, then points mRefPos at
     * the head of mActions; returns true only when mActions ends up non-empty. The list is
     * appended to, not cleared. For example, groups 1 {4:false, 7:true, 9:true} and 2 {2:false}
     * give mActions [7].
     */
    public boolean getActionActive() {
        boolean bRet = false;
        if (!this.mDatas.isEmpty()) {
            TIteratorX<Integer, TBTreeX<Integer, Boolean>> iterator1 = this.mDatas.getHeadPosition();
            while (iterator1.hasNext()) {
                iterator1.next(this.mRefGroups);
                TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
                if (btxGroup != null && !btxGroup.isEmpty()) {
                    TIteratorX<Integer, Boolean> iterator2 = btxGroup.getHeadPosition();
                    while (true) {
                        if (!iterator2.hasNext()) {
                            break;
                        }
                        int action = iterator2.next(this.mRefEnabled).intValue();
                        if (this.mRefEnabled.get().booleanValue()) {
                            this.mActions.addTail(Integer.valueOf(action));
                            // Only one action per group is taken; break leaves the inner loop and
                            // moves on to the next group.
                            break;
                        }
                    }
                }
            }
            if (!this.mActions.isEmpty()) {
                Object pos = this.mActions.getHeadPosition();
                this.mRefPos.set(pos);
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Adds to groups the id of each group holding at least one enabled action. The result tests
     * groups after the scan, so entries the caller passed in also make it true. With no groups at
     * all it returns false and leaves groups unchanged.
     */
    public boolean getActionActive(TArray<Integer> groups) {
        boolean bRet = false;
        if (!this.mDatas.isEmpty()) {
            TIteratorX<Integer, TBTreeX<Integer, Boolean>> iterator1 = this.mDatas.getHeadPosition();
            while (iterator1.hasNext()) {
                int groupId = iterator1.next(this.mRefGroups).intValue();
                TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
                if (btxGroup != null && !btxGroup.isEmpty()) {
                    TIteratorX<Integer, Boolean> iterator2 = btxGroup.getHeadPosition();
                    while (true) {
                        if (!iterator2.hasNext()) {
                            break;
                        }
                        iterator2.next(this.mRefEnabled).intValue();
                        if (this.mRefEnabled.get().booleanValue()) {
                            groups.add(Integer.valueOf(groupId));
                            break;
                        }
                    }
                }
            }
            bRet = !groups.isEmpty();
        }
        return bRet;
    }

    /**
     * Writes the first enabled action found across groups into refActionId and stops; refActionId
     * is left untouched when none is enabled.
     */
    public boolean getActionActive(Ref<Integer> refActionId) {
        if (!this.mDatas.isEmpty()) {
            TIteratorX<Integer, TBTreeX<Integer, Boolean>> iterator1 = this.mDatas.getHeadPosition();
            while (iterator1.hasNext()) {
                iterator1.next(this.mRefGroups).intValue();
                TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
                if (btxGroup != null && !btxGroup.isEmpty()) {
                    TIteratorX<Integer, Boolean> iterator2 = btxGroup.getHeadPosition();
                    while (iterator2.hasNext()) {
                        int action = iterator2.next(this.mRefEnabled).intValue();
                        if (this.mRefEnabled.get().booleanValue()) {
                            refActionId.set(Integer.valueOf(action));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever both groupId and actionId exist, whether or not the flag changed, and
     * updates the tree only when the stored flag differs from flag. A missing group or action
     * returns false and changes nothing.
     */
    private boolean enableAction(int groupId, int actionId, boolean flag) {
        boolean bRet = false;
        if (this.mDatas.getAtKey(Integer.valueOf(groupId), this.mRefGroups)) {
            TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
            if (btxGroup.getAtKey(Integer.valueOf(actionId), this.mRefEnabled)) {
                if (this.mRefEnabled.get().booleanValue() == flag) {
                    bRet = true;
                } else {
                    btxGroup.updateAtKey(Integer.valueOf(actionId), Boolean.valueOf(flag));
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    public boolean disableAction(int groupId, int actionId) {
        return enableAction(groupId, actionId, false);
    }

    public boolean enableAction(int groupId, int actionId) {
        return enableAction(groupId, actionId, true);
    }

    /**
     * True only when the action exists in the group and its flag is set.
     */
    public boolean isGroupHasActive(int groupId, int actionId) {
        if (!this.mDatas.getAtKey(Integer.valueOf(groupId), this.mRefGroups)) {
            return false;
        }
        TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
        if (btxGroup.getAtKey(Integer.valueOf(actionId), this.mRefEnabled)) {
            boolean bRet = this.mRefEnabled.get().booleanValue();
            return bRet;
        }
        return false;
    }

    /**
     * Stores the first enabled action id of the group in refActionId; an empty group, or one with
     * every action disabled, returns false.
     */
    public boolean isGroupHasActive(int groupId, Ref<Integer> refActionId) {
        if (!this.mDatas.getAtKey(Integer.valueOf(groupId), this.mRefGroups)) {
            return false;
        }
        TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
        TIteratorX<Integer, Boolean> iterator = btxGroup.getHeadPosition();
        int action;
        do {
            if (iterator == null || !iterator.hasNext()) {
                return false;
            }
            action = iterator.next(this.mRefEnabled).intValue();
        } while (!this.mRefEnabled.get().booleanValue());
        refActionId.set(Integer.valueOf(action));
        return true;
    }

    public boolean isGroupHasActive(int groupId) {
        if (!this.mDatas.getAtKey(Integer.valueOf(groupId), this.mRefGroups)) {
            return false;
        }
        TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
        TIteratorX<Integer, Boolean> iterator = btxGroup.getHeadPosition();
        do {
            if (iterator == null || !iterator.hasNext()) {
                return false;
            }
            iterator.next(this.mRefEnabled);
        } while (!this.mRefEnabled.get().booleanValue());
        return true;
    }

    /**
     * Stores in refGroupId the id of the first group with an enabled action; continue outer moves
     * on to the next group once a group's actions run out.
     */
    public boolean isGroupHasActive(Ref<Integer> refGroupId) {
        if (!this.mDatas.isEmpty()) {
            TIteratorX<Integer, TBTreeX<Integer, Boolean>> iterator1 = this.mDatas.getHeadPosition();
            outer:
            while (iterator1.hasNext()) {
                int groupId = iterator1.next(this.mRefGroups).intValue();
                TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
                if (btxGroup != null && !btxGroup.isEmpty()) {
                    TIteratorX<Integer, Boolean> iterator2 = btxGroup.getHeadPosition();
                    do {
                        if (!iterator2.hasNext()) {
                            continue outer;
                        }
                        iterator2.next(this.mRefEnabled).intValue();
                    } while (!this.mRefEnabled.get().booleanValue());
                    refGroupId.set(Integer.valueOf(groupId));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The group must already exist via addGroup. New actions start disabled, so no search counts
     * them until enableAction or resetGroup sets them.
     */
    public boolean addAction(int groupId, int actionId) {
        if (!this.mDatas.getAtKey(Integer.valueOf(groupId), this.mRefGroups)) {
            return false;
        }
        TBTreeX<Integer, Boolean> btxGroup = this.mRefGroups.get();
        btxGroup.insert(Integer.valueOf(actionId), false);
        return true;
    }

    /**
     * Returns false and keeps the existing tree when groupId is already present; otherwise inserts
     * an empty action tree with the same integer ordering as the outer tree.
     */
    public boolean addGroup(int groupId) {
        if (this.mDatas.getAtKey(Integer.valueOf(groupId), this.mRefGroups)) {
            return false;
        }
        TBTreeX<Integer, Boolean> btxGroup = new TBTreeX<>(new ICompare<Integer>() {
            @Override
            public int compare(Integer val1, Integer val2) {
                return val1.compareTo(val2);
            }
        });
        this.mDatas.insert(Integer.valueOf(groupId), btxGroup);
        return true;
    }
}
