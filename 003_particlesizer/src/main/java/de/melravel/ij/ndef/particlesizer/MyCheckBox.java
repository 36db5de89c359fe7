package de.melravel.ij.ndef.particlesizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/*
A check box.
 */
class MyCheckBox extends MyField implements RowEntry, ActionListener {
    JCheckBox object;
    Map<MyField, String> defaults;
    List<MyCheckBox> modes;
    Boolean default_val;
  /*
  Name: Name to display
  pref_name: Name to use in preferences
  defaults: A list of MyFields and corresponding values.
            If this checkbox is checked, apply the values
            in that list.
   */
    public MyCheckBox(String name, Boolean default_val, String pref_name, Map<MyField, String> defaults, String tooltip) {
        this.name = name;
        this.pref_name = pref_name;
        this.default_val = default_val;
        object = new JCheckBox();
        object.setToolTipText(tooltip);
        object.setSelected(default_val);
        object.addActionListener(this);
        this.defaults = defaults;

        JLabel label = new JLabel(this.name);

        GridBagConstraints grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 0.5;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        objects.add(new MyCol(label, grid_constraints));

        grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 0.5;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        objects.add(new MyCol(object, grid_constraints));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	/*
	Called when this checkbox is checked or unchecked.
	Update the object linked to this checkbox.
	 */
	    if(defaults == null){return;}
	    // Each linked field's mapped value decides the effect: "ENABLE" enables its components
	    // while this box is checked, "DISABLE" enables them while it is unchecked, and any other
	    // value becomes that field's current default while checked.
	    for(MyField key:defaults.keySet()) {
		if(defaults.get(key) == "ENABLE"){
		    for(MyCol col:key.get_objects()){
		        col.comp.setEnabled(object.isSelected());
		    }
		    // Also update value
		    if(object.isSelected()){
		        // The current value is saved and put back around check_default, so that call
		        // cannot leave a different value in the field it re-enables.
		        String old_val = key.get_value();
		        key.check_default();
		        key.set_value(old_val);
		    }
		}
		else if(defaults.get(key) == "DISABLE"){
		    for(MyCol col:key.get_objects()){
		        col.comp.setEnabled(!object.isSelected());
		    }
		    // Also update value
		    if(!object.isSelected()){
		        String old_val = key.get_value();
		        key.check_default();
		        key.set_value(old_val);
		    }
		}
		else {
		    if (object.isSelected()){
		        key.set_cur_default_value(defaults.get(key));
		        key.set_color(new Color(76, 18, 91, 200) );
		    }
		    else{
		        // Unchecking returns the field to its own default and the grey colour.
		        key.reset_cur_default_value();
		        key.set_color(new Color(140, 140, 140));
		    }
		}
	    }
    }

    @Override
    public String get_value() {
        // Yields "true" or "false", the same text set_value accepts.
        return ""+object.isSelected();
    }

    @Override
    public void set_value(String text) {
        // Only the exact text "true" checks the box; any other text unchecks it, and null throws.
        // setSelected fires no ActionEvent, so the action is run by hand to update the linked
        // fields.
        object.setSelected(text.equals("true"));
	    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @Override
    public void set_cur_default_value(String text) {
        set_value(text);
    }
    @Override
    public void reset_cur_default_value() {
        // Unlike set_value, this does not call actionPerformed, so linked fields keep their state.
        // default_val must be non-null here and in the constructor, or unboxing throws.
        object.setSelected(default_val);
    }
  /*
  Dummy methods:
   */
    @Override
    public void set_color(Color color) {

    }

    @Override
    public void check_default() {

    }


}
