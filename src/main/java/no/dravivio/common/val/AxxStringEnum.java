package no.dravivio.common.val;

import java.io.Serializable;

/**
 * A string value chosen among those of a constraint that is computed at run time.
 */
public class AxxStringEnum implements Serializable {
  private static final long serialVersionUID = 1L;
  private String value;
  private AxxStringEnumConstraint constraint;

  public String value() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setDynamicConstraint(AxxStringEnumConstraint constraint) {
    this.constraint = constraint;
  }

  /** @return the value */
  public String toString() {
    return value;
  }
}
