/*
 * Indexes a fixed array of groups and their categories by integer code for lookup. In the same
 * pass it fills derived fields on each item: a category's parent group code, and search copies of
 * nameV and nameE produced by TrimSign.unicodeTrimSign.
 */
package org.welvirel.tnd.data.category;

import android.support.v4.util.SparseArrayCompat;

import com.welvirel.lib.model.Category;
import com.welvirel.lib.model.Group;

import org.welvirel.tnd.utils.TrimSign;

public class CategoryManager {
	public static final String TAG = CategoryManager.class.getSimpleName();
	
	private TrimSign trimSign = TrimSign.getIntances();
	
	private SparseArrayCompat<Group> mCode2Groups;

	private SparseArrayCompat<Category> mCode2Categories;

	private Group[] mGroups;
	
	public CategoryManager(Group[] groups) {
		this.mGroups = groups;
		mCode2Groups = new SparseArrayCompat<Group>();
		mCode2Categories = new SparseArrayCompat<Category>();
		// A duplicate code overwrites the earlier entry in its map, so the last group or category
		// with that code wins.
		for (Group group : mGroups) {
			mCode2Groups.put(group.code, group);
			for (Category cate : group.categories) {
				mCode2Categories.put(cate.code, cate);
				// These fields are written onto the Category objects passed in, so callers holding
				// them see the changes after construction.
				cate.codeParent = group.code;
				cate.nameSearchV = trimSign.unicodeTrimSign(cate.nameV);
				cate.nameSearchE = trimSign.unicodeTrimSign(cate.nameE);
			}
			group.nameSearchV = trimSign.unicodeTrimSign(group.nameV);
			group.nameSearchE = trimSign.unicodeTrimSign(group.nameE);
		}
	}

	public Group getGroup(int code) {
		return mCode2Groups.get(code);
	}

	public Category getCategory(int code) {
		return mCode2Categories.get(code);
	}
	
	public int[] getAllCodeCategories(){
		// SparseArrayCompat keeps keys sorted ascending, so the codes come out in increasing
		// order. For example, categories 7, 3 and 12 give [3, 7, 12], and a repeated code appears
		// once.
		int size = mCode2Categories.size();
		int[] codes = new int[size];
		for (int i = 0; i < size; i++) {
			codes[i] = mCode2Categories.keyAt(i);
		}
		return codes;
	}
}
