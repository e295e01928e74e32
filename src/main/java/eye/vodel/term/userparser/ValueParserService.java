package eye.vodel.term.userparser;

import eye.prop.FredProp;
import eye.prop.NameInfo;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DataEntryException;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.ClassifyCode;
import eye.vodel.term.ClassifyService;
import eye.vodel.term.Ops;
import eye.vodel.term.TermSuggestor;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueTermVodel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.CharUtils;

public class ValueParserService extends EyeService {

  @Override
  protected void init() {
  }
	
	private static final Pattern numberYearPattern = Pattern.compile("([0-9]+)(year|years|y)"), 
			                         numberDayPattern = Pattern.compile("([0-9]+)(day|days)");

  
	/**
	 * Returns a CLASSIFY term with one coded value per classify code found, or null when there are
	 * none.
	 */
	public static TermVodel checkForClassify(String value) {
		List<ClassifyCode> codes = ClassifyService.get().parse(value, false);
		if (ListUtil.hasContent(codes)) {
			TermVodel ret = new TermVodel();
			ret.op = Ops.CLASSIFY;
			for (ClassifyCode vCode:codes) {
				ValueTermVodel valueVodel = new ValueTermVodel();
				valueVodel.codedFormatter = Ops.CLASSIFY;
				valueVodel.setValue(vCode, true);
				ret.add(valueVodel);
			}
			return ret;
		}
		return null;
	}
	public static ValueParserService get() {
	  return ServiceUtil.requireService(ValueParserService.class);
	}
	/** 
   * use when working off of exact match to return value 
   *  
   *  @see DataEntryException 
   * */
	public static Object parse(String value, OpType opType) {
		// Date ops go straight to date parsing, ahead of the empty check, so an empty value is
		// left to parseUserDate.
		if (opType == OpType.dateOp) {
			return DateUtil.parseUserDate(value);
		} 		
		if (value.length() == 0)
		  return null;
		if (NameInfo.bool.matches(value)) {
		  return Boolean.parseBoolean(value); 
		}
		if (NameInfo.percent.matches(value ))
			return Double.parseDouble(value.substring(0, value.length()-1).replace(",", "")) / 100;
		if (NameInfo.basePoints.matches(value))
			return Double.parseDouble(value.substring(0, value.length()-2).replace(",", "")) / 10000;
			
		if (NameInfo.number.matches(value )) {
		  try {
		    // Double.valueOf(...).doubleValue() unboxes the parse result, and the return then
		    // boxes it again as a Double; an unparsable number surfaces to the user as a
		    // UserParseException.
		    return Double.valueOf(NumberUtil.parseWithUnits(value)).doubleValue();
		  } catch (NumberFormatException e) {
		    throw new UserParseException(value + " cannot be parsed as a number");
		  }
		}

		if (NameInfo.prop.matches(value )) {
		  Prop prop = PropLookupService.get().guessProp(value);
		  if (prop != null) {
		    if(prop.isRetired() && prop.replacedWith!=null){
		      // A replacement starting with "#" is a note rather than a prop name: the text after
		      // "#" is reported and the retired prop itself is returned.
		      if(prop.replacedWith.startsWith("#")){
		        ServiceEnv.report(prop.getName() + " was retired due to change in " + prop.replacedWith.substring(1));
            return prop;
		      }else{
		        Prop newProp = PropLookupService.get().getProp(prop.replacedWith);
		        if (newProp!=null){
		          return newProp;
		        }else{
		          // The replacement name is unknown, so this falls through and returns the retired
		          // prop rather than failing.
		          ServiceEnv.adminReport(prop.replacedWith + " should be a known prop, as it's listed as the replacement for " + prop);
		        }
		      }
		    }
		    return prop;
		  }

		  // Reaching here means the text looked like a prop name but none was guessed; an empty
		  // prop map points to properties not being loaded at all, so the user is told to restart
		  // instead of getting a plain null.
		  if (PropLookupService.get().getThisEntity().allProps.getMap().size() == 0) {
		    Log.warning("No properties loaded");
		    throw new DataEntryException("Sorry, we had a problem. Can you restart me?");
		  }
		} else {
		  if (NameInfo.date.matches(value )) {
			  //date format
			  try {
				  return DateUtil.parseUserDate(value);
			  } catch (Exception e) {
				  throw new DataEntryException(value + " cannot be parsed as a valid date:" + e.getMessage());
			  }
			} if (value.startsWith("https://www.quandl.com")) {
			  //quandl permalink?  try to get prop.
        Prop prop = PropLookupService.get().getQuandlFromPermalink(value);
        
        if (prop != null) {
          return prop;
        }
        
			  throw new DataEntryException("Could not parse the quandl code you provided");
			} else if (value.startsWith("https://fred.stlouisfed.org/series/") || value.startsWith("https://alfred.stlouisfed.org")) {
			  //fred permalink? try to parse .
				Prop prop = FredProp.getFromPermalink(value);
				if (prop != null) {
				  return prop;
				}
        
        throw new DataEntryException("Could not parse the quandl code you provided");				
			}
		}
		
		// Only text starting with a digit is tried against the year and day forms, e.g. "5y" or
		// "30days".
		if (CharUtils.isAsciiNumeric(value.charAt(0))) {
		  //test number|year|years|y
		  Matcher m = numberYearPattern.matcher(value);
		  if (m.matches()) {
		    // Any year spelling is rewritten to "<n>y" so parseWithTradingDays sees one form, e.g.
		    // "2years" becomes "2y".
		    return NumberUtil.parseWithTradingDays(m.group(1) + "y");
		  }
		  m = numberDayPattern.matcher(value);
		  if (m.matches()) {
		    return NumberUtil.parseInt(m.group(1));
		  }
		}

		return null;
	}

  /** this function should attempt to do whatever it can to get a value, and is assuming that its reached the end of 
   * what we can reasonably expect at least for variables.  This mainly tries to get us known parsable things, 
   * 
   * if suggest is true: 
   *    true: it will try to take suggestions
   *    false: this should be considered unusual coding or a last attempt
   *    e.g.   if something is suggested from this last we can't accept it in general but accept only as a last resort
   *    
   *    false allows for things like DataRepository that we'll allow renaming 
   *    
   *    
   * */
	public Object hailMaryParse(TermVodel termVodel, String valueStr, boolean suggest) {

	  Prop prop = PropLookupService.get().guessProp(valueStr);
		// Only an exact name match, ignoring case, is accepted here; looser guesses are left to
		// the later steps.
		if (prop != null && prop.getName().equalsIgnoreCase(valueStr)) 
			return prop;

		//disabled vars for now
    if (valueStr.startsWith(":")) {
      return null;
    }
      		
		if (suggest) {
		  // Asks for a single suggestion; classify names are not offered here because
		  // checkForClassify handles them below.
		  List<Object> suggestions = new TermSuggestor(valueStr, termVodel, 1 /*1 suggestion*/) {
		    @Override
		    protected void addClassify(String name) {
		      return;
		    }
		  };
		  if (suggestions.size() > 0) {
		    Object o =suggestions.get(0); 
		    if (o instanceof String) {
		      // A string suggestion is parsed again through the full parseValue path.
		      return parseValue(termVodel, (String) o);
		    } else {
		      return o;
		    }
		  }
		}

		TermVodel ret = checkForClassify(valueStr);
		if (ret != null) {
			return ret;
		}

		if (PropLookupService.isProbablyProp(valueStr)) {
			//should have used getByName before, so don't bother calling it again
			prop = PropLookupService.get().getByPhrase(valueStr);
			if (prop != null)
				return prop;
		}  
		return null;
	}
	
  public Object parseValue(TermVodel node, String s) {
    //perhaps should parse base on op return type?
    if (s.length() == 0 || s.equals("null"))
      return null;
    
    // String-returning ops keep the raw text, so none of the number, date or prop parsing is
    // applied.
    if (node.op.getReturnType() == OpType.stringOp)
      return s;
    
    Object v = ValueParserService.parse(s, node.op.opType);
    if (v != null)
      return v;
    
    // Variable lookup comes after parse, so text that parses as a value never resolves to a
    // variable.
    if (NameInfo.var.matches(s)) {
      Vodel termVodel = Env.get(s);
      if (termVodel instanceof TermVodel) {
        return termVodel;
      }
    }

    return ValueParserService.get().hailMaryParse(node, s, true /*suggest*/);    
  }


}
