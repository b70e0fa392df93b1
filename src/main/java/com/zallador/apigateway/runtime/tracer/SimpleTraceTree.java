/*
 * Builds a tree of trace spans that may arrive in any order, then reorders and flattens it.
 * addSpan links each span to its parent through the parents map and creates placeholders for
 * parent IDs not yet seen. getRoot attaches every span that no other span contains under the fixed
 * root. sequence orders each level by prevSpanId links and start dates, and flatten lists the
 * TraceLog nodes in pre-order. Call getRoot before merge or flatten so that unattached spans can
 * be reached.
 */
package com.zallador.apigateway.runtime.tracer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SimpleTraceTree implements TraceTree<SimpleTraceTree.SimpleTraceSpan> {

	/**
	 * Every registered span by ID, including root and placeholders; a later span with the same ID
	 * replaces the entry.
	 */
	private HashMap<String, TraceSpan> parents = new HashMap<>();
	SimpleTraceSpan root = new SimpleTraceSpan("root", null, null);

	public SimpleTraceTree() {
		this.parents.put("root", this.root);
	}

	/**
	 * If a placeholder or earlier span already holds this ID, its children are copied onto the new
	 * span before the entry is replaced. Example: adding B with parent A first creates placeholder
	 * A holding B; adding A later gives A the child B.
	 */
	public void addSpan(TraceSpan span) {
		TraceSpan parent = this.parents.get(span.getParentId());
		if (parent == null) {
			parent = new SimpleTraceSpan(span.getParentId(), null, null);
			this.parents.put(parent.getSpanId(), parent);
		}
		parent.addChild(span);

		TraceSpan child = this.parents.get(span.getSpanId());
		if (child != null) {
			for (TraceSpan grandChild : child.getChildren()) {
				span.addChild(grandChild);
			}
		}

		this.parents.put(span.getSpanId(), span);
	}

	/**
	 * Merges the other tree's root into the span with the same ID that this root can reach, or
	 * appends it when there is none; spans not yet attached by getRoot are not searched.
	 */
	public void merge(TraceTree<TraceSpan> tree) {
		if (tree == null) return;
		TraceSpan childRoot = tree.getRoot();
		TraceSpan thisChild = this.root.findChild(childRoot);
		if (thisChild != null) {
			thisChild.merge(childRoot);
		} else {
			this.root.addChild(childRoot);
		}
	}

	public void sequence() {
		this.root.sequence();
	}

	/**
	 * Attaches to root each registered span that no other registered span contains by ID and that
	 * root does not already reach, so repeat calls add no duplicates.
	 */
	private void findRoot() {
		List<TraceSpan> rootChildren = new ArrayList<>();
		HashMap<String, TraceSpan> tempParents = new HashMap<>(this.parents);
		for (TraceSpan parent : this.parents.values()) {
			for (TraceSpan innerP : this.parents.values()) {
				// Skips self, since findChild matches a span's own ID.
				if (innerP != parent && innerP.findChild(parent) != null) {
					tempParents.remove(parent.getSpanId());

					break;
				}
			}
		}
		for (TraceSpan parent : tempParents.values()) {
			TraceSpan child = this.root.findChild(parent);
			if (child == null) {
				rootChildren.add(parent);
			}
		}
		rootChildren.forEach(ch -> this.root.addChild(ch));
	}

	/**
	 * Root is a plain SimpleTraceSpan, so it adds only its descendants.
	 */
	public List<TraceLog> flatten() {
		return this.root.flatten();
	}

	public SimpleTraceSpan getRoot() {
		findRoot();
		return this.root;
	}

	public static class SimpleTraceSpan implements TraceSpan {

		@ApiModelProperty("The constructed span ID that is used to sequence the spans in order.")
		protected String spanId;

		@ApiModelProperty("The span ID of this span's parent.")
		protected String parentId;

		@ApiModelProperty("The span ID of this span's sibling to the left, sharing the same parent span ID.")
		protected String prevSpanId;

		@ApiModelProperty("The epoch start time of the span in nanoseconds.")
		protected long startTime;

		@ApiModelProperty("The epoch end time of the span in nanoseconds.")
		protected long endTime;
		
		@ApiModelProperty("The epoch start timestamp of the span in milliseconds.")
		protected long startDate;

		@ApiModelProperty("The epoch end timestamp of the span in milliseconds.")
		protected long endDate;

		protected final List<TraceSpan> children = new ArrayList<>();

		public SimpleTraceSpan(String spanId, String parentId, String prevSpanId) {
			this.spanId = spanId;
			this.parentId = parentId;
			this.prevSpanId = prevSpanId;
		}

		public SimpleTraceSpan() {

		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		
		public long getStartDate() {
			return startDate;
		}

		public void setStartDate(long startDate) {
			this.startDate = startDate;
		}

		public long getEndDate() {
			return endDate;
		}

		public void setEndDate(long endDate) {
			this.endDate = endDate;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}

		public void setParentId(String parentId) {
			this.parentId = parentId;
		}

		public void setSpanId(String id) {
			this.spanId = id;
		}

		public String getParentId() {
			return parentId;
		}

		public String getSpanId() {
			return spanId;
		}

		public String getPrevSpanId() {
			return prevSpanId;
		}

		public void setPrevSpanId(String prevSpanId) {
			this.prevSpanId = prevSpanId;
		}

		public void addChild(TraceSpan span) {
			children.add(span);
		}

		@JsonIgnore
		public List<TraceSpan> getChildren() {
			return children;
		}

		@Override
		public List<TraceLog> flatten() {
			List<TraceLog> flat = new ArrayList<>();
			for (TraceSpan child : children) {
				flat.addAll(child.flatten());
			}
			return flat;
		}

		/**
		 * Depth-first search for the first span, this one included, whose ID equals the ID of
		 * child; a null ID here never matches, but children are still searched.
		 */
		public TraceSpan findChild(TraceSpan child) {
			if (child == null) {
				return null;
			}
			if (this.spanId != null && this.spanId.equals(child.getSpanId())) {
				return this;
			}
			for (TraceSpan c : this.children) {
				TraceSpan r = c.findChild(child);
				if (r != null) return r;
			}
			return null;
		}

		/**
		 * Groups children by span ID, links the groups into chains through prevSpanId, orders the
		 * chains by their first span's start date, then sequences each child.
		 */
		@Override
		public void sequence() {
			Map<String, List<TraceSpan>> spans = new HashMap<>();
			for (TraceSpan child : children) {
				List<TraceSpan> s = spans.computeIfAbsent(child.getSpanId(), k -> new ArrayList<>());
				s.add(child);
			}

			Map<String, List<TraceSpan>> intermediateSpans = new HashMap<>();
			// Repeats while a pass joined anything, since a predecessor may already sit in
			// intermediateSpans when its successor is visited; chains left unjoined end up ordered
			// only by start date.
			boolean merged = true;
			while (merged) {
				merged = false;
				while (!spans.isEmpty()) {
					List<TraceSpan> next = spans.values().iterator().next();
					// Lists are keyed by their last span's ID, so this removes the list just
					// taken.
					spans.remove(next.get(next.size() - 1).getSpanId());

					List<TraceSpan> list = new ArrayList<>();
					list.addAll(next);

					while (true) {
						// Prepends the list keyed by the first span's prevSpanId. Example: with C
						// (prev B), B (prev A) and A, taking C gives [B, C], then [A, B, C].
						String prev = next.get(0).getPrevSpanId();
						if (prev == null || (next = spans.get(prev)) == null) {
							break;
						}

						spans.remove(prev);
						next.addAll(list);
						list = next;
						merged = true;
					}
					intermediateSpans.put(list.get(list.size() - 1).getSpanId(), list);
				}
				spans.putAll(intermediateSpans);
				intermediateSpans = new HashMap<>();
			}

			children.clear();

			List<List<TraceSpan>> sequence = new ArrayList<>(spans.values());
			// Collections.sort is stable, so chains with equal start dates keep the map's
			// iteration order.
			Collections.sort(sequence, (x, y) -> Long.compare(x.get(0).getStartDate(), y.get(0).getStartDate()));
			children.addAll(sequence.stream().flatMap(Collection::stream).collect(Collectors.toList()));

			children.forEach(TraceSpan::sequence);
		}

		/**
		 * A leaf otherNode is appended even if its ID already exists here. Otherwise otherNode
		 * itself is dropped, and each of its children merges into the span with the same ID
		 * anywhere in this subtree, or is appended when none matches.
		 */
		public void merge(TraceSpan otherNode) {
			if (otherNode == null) return;
			if (otherNode.getChildren().isEmpty()) {
				children.add(otherNode);
			} else {
				for (TraceSpan child : otherNode.getChildren()) {
					TraceSpan thisNodeChild = findChild(child);
					if (thisNodeChild != null) {
						thisNodeChild.merge(child);
					} else {
						children.add(child);
					}
				}
			}
		}

	}

	public static class TraceLog extends SimpleTraceSpan {

		@ApiModelProperty("The spanId that is used to sequence the spans captured for tracing the event.")
		String originalSpanId;

		@ApiModelProperty("The trace object.")
		TraceInfo trace;

		public TraceLog(TraceInfo trace, String spanId, String parentId, String prevSpanId) {
			super(spanId, parentId, prevSpanId);
			this.trace = trace;
		}

		public TraceLog(TraceInfo trace, String spanId, String parentId, String prevSpanId, String originalSpanId) {
			super(spanId, parentId, prevSpanId);
			this.trace = trace;
			this.originalSpanId = originalSpanId;
		}

		public TraceLog() {
		}

		/**
		 * Pre-order: this log first, then each child's flattened list in child order.
		 */
		@Override
		public List<TraceLog> flatten() {
			List<TraceLog> logs = new ArrayList<>();
			logs.add(this);
			logs.addAll(super.flatten());
			return logs;
		}

		public TraceInfo getTrace() {
			return trace;
		}

		public String getOriginalSpanId() {
			return originalSpanId;
		}

		public void setOriginalSpanId(String originalSpanId) {
			this.originalSpanId = originalSpanId;
		}
	}

}
