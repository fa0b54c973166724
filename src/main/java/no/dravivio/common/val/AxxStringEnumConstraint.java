package no.dravivio.common.val;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values a string enumeration may take, each with a label and a description.
 */
public class AxxStringEnumConstraint implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Map<String, String[]> values = new LinkedHashMap<String, String[]>();

  public void addValue(String value, String label, String description) {
    values.put(value, new String[] {label, description});
  }
}
