package com.obtania.salesmanage.adapter;

import android.content.Context;

import com.obtania.salesmanage.model.Contact;

import java.util.List;

/**
 * Contact list rows (name and phone); the same adapter as ChooseContactBySingleAdapter with the
 * constructor arguments in the other order.
 */
public class ContactAdapter extends ChooseContactBySingleAdapter {

    public ContactAdapter(List<Contact> list, Context context) {
        super(context, list);
    }
}
