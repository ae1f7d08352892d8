/*
 * Keeps a registry from tag keywords to tag classes and builds a new tag object for each lookup.
 * The constructor fills the registry with the built-in keywords; putTagClass and removeTagClass
 * can add, replace or drop keywords later, and getTagObject instantiates whatever class is
 * registered at that moment. A null or empty keyword resolves to GetTag, while an unknown keyword
 * yields null rather than an exception.
 */
package kr.obnetec.template;

import java.util.HashMap;

import kr.obnetec.template.tag.AbstractTag;
import kr.obnetec.template.tag.BreakTag;
import kr.obnetec.template.tag.CommentTag;
import kr.obnetec.template.tag.ContinueTag;
import kr.obnetec.template.tag.DoWhileTag;
import kr.obnetec.template.tag.ElseIfTag;
import kr.obnetec.template.tag.ElseTag;
import kr.obnetec.template.tag.EndDoWhileTag;
import kr.obnetec.template.tag.EndForTag;
import kr.obnetec.template.tag.EndIfTag;
import kr.obnetec.template.tag.EndIterationTag;
import kr.obnetec.template.tag.EndTableTag;
import kr.obnetec.template.tag.EndTableTitleTag;
import kr.obnetec.template.tag.EndWhileTag;
import kr.obnetec.template.tag.ForTag;
import kr.obnetec.template.tag.GetTag;
import kr.obnetec.template.tag.IfTag;
import kr.obnetec.template.tag.IncludeTag;
import kr.obnetec.template.tag.InvokeMethodNoParamTag;
import kr.obnetec.template.tag.InvokeMethodSetTag;
import kr.obnetec.template.tag.InvokeMethodTag;
import kr.obnetec.template.tag.IterationTag;
import kr.obnetec.template.tag.LogTag;
import kr.obnetec.template.tag.NewInstanceTag;
import kr.obnetec.template.tag.PropertyTag;
import kr.obnetec.template.tag.ReturnTag;
import kr.obnetec.template.tag.SetTag;
import kr.obnetec.template.tag.TableTag;
import kr.obnetec.template.tag.TableTitleTag;
import kr.obnetec.template.tag.WhileTag;

/**
 * Tag Factory.
 * 
 */
public class TagFactory {
	/**
	 * Keys are exact, case-sensitive keywords, so "If" does not find the entry for "if"; values
	 * are always AbstractTag subclasses because putTagClass is the only writer.
	 */
	private HashMap<String, Class<?>> tagMap = new HashMap<String, Class<?>>();

	/**
	 * Protected, so a factory starts with the default keywords already registered.
	 */
	protected TagFactory() throws TemplateException {
		loadDefaultTag();
	}

	private void loadDefaultTag() throws TemplateException {

		// default
		putTagClass("", GetTag.class);
		// The empty key and "get" both map to GetTag, so a tag with no keyword behaves like an
		// explicit get.
		putTagClass("get", GetTag.class);

		// table
		putTagClass("table", TableTag.class);
		putTagClass("endtable", EndTableTag.class);
		// table title
		putTagClass("tabletitle", TableTitleTag.class);
		putTagClass("endtabletitle", EndTableTitleTag.class);

		// if
		putTagClass("if", IfTag.class);
		putTagClass("else", ElseTag.class);
		putTagClass("elseif", ElseIfTag.class);
		putTagClass("endif", EndIfTag.class);

		// property
		putTagClass("property", PropertyTag.class);

		// include, iteration
		putTagClass("include", IncludeTag.class);
		putTagClass("iteration", IterationTag.class);
		putTagClass("enditeration", EndIterationTag.class);

		// new, call, invoke, set
		putTagClass("new", NewInstanceTag.class);
		putTagClass("call", InvokeMethodTag.class);
		putTagClass("invoke", InvokeMethodNoParamTag.class);
		putTagClass("set", SetTag.class);
		putTagClass("setcall", InvokeMethodSetTag.class);
		
		// flow control
		putTagClass("return", ReturnTag.class);
		putTagClass("continue", ContinueTag.class);
		putTagClass("break", BreakTag.class);
		
		putTagClass("while", WhileTag.class);
		putTagClass("endwhile", EndWhileTag.class);
		putTagClass("do", DoWhileTag.class);
		putTagClass("enddo", EndDoWhileTag.class);
		putTagClass("for", ForTag.class);
		putTagClass("endfor", EndForTag.class);
		
		// log
		putTagClass("log", LogTag.class);

		// comment
		putTagClass("comment", CommentTag.class);
	}

	/**
	 * Registering an existing keyword replaces its class, which lets callers override a built-in
	 * tag.
	 */
	public void putTagClass(String tagStr, Class<?> tagClass) throws TemplateException {
		// Checks the class object itself, so a class outside the AbstractTag hierarchy fails here
		// rather than later in getTagObject's cast.
		if (!AbstractTag.class.isAssignableFrom(tagClass)) {
			throw new TemplateException(Messages.getString("TagFactory.isNotTagClass", tagClass.getName()));
		}
		tagMap.put(tagStr, tagClass);
	}

	public Class<?> getTagClass(String tagStr) {
		return tagMap.get(tagStr);
	}

	public void removeTagClass(String tagStr) {
		tagMap.remove(tagStr);
	}

	/**
	 * Returns null when the keyword is not registered; callers must handle that case separately
	 * from a failure to instantiate.
	 */
	protected AbstractTag getTagObject(String typeStr) throws TemplateException {
		try {
			AbstractTag tag = null;
			// Treating null as the empty keyword routes it to GetTag, unless "" has been removed,
			// in which case the result is null.
			if (typeStr == null) {
				typeStr = "";
			}
			if (tagMap.containsKey(typeStr)) {
				// Needs an accessible no-argument constructor; a fresh object is created on every
				// call, so tags never share state through the factory.
				tag = (AbstractTag) getTagClass(typeStr).newInstance();
				// Records the keyword actually used, so GetTag created from "" and from "get" can
				// be told apart.
				tag.tagStr = typeStr;
			}
			return tag;
		} catch (Exception e) {
			// Instantiation and cast errors alike are wrapped with the keyword in the message and
			// the original exception as cause.
			throw new TemplateException(Messages.getString("TagFactory.cannotCreateTag", typeStr), e);
		}
	}
}
